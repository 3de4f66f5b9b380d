/*
 * Mutable segment between two points with a solid or dashed style, turned into a Path for drawing.
 */
package com.taldaro.viewer.ui.link;

import android.graphics.Path;
import android.graphics.PointF;

public class Line {

    public static final int TYPE_SOLID = 1;
    public static final int TYPE_DASHED = 2;

    public float startX;
    public float startY;
    public float endX;
    public float endY;
    public int type;

    public Line(float startX, float startY, float endX, float endY, int type) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.type = type;
    }

    public Line(PointF start, PointF end) {
        this(start, end, TYPE_SOLID);
    }

    /**
     * on selects solid, otherwise dashed.
     */
    public Line(PointF start, PointF end, boolean on) {
        this(start, end, on ? TYPE_SOLID : TYPE_DASHED);
    }

    public Line(PointF start, PointF end, int type) {
        this.startX = start.x;
        this.startY = start.y;
        this.endX = end.x;
        this.endY = end.y;
        this.type = type;
    }

    /**
     * Builds a fresh two-point Path on each call, so changes to the public coordinates show up on
     * the next draw.
     */
    public Path toPath() {

        Path ret = new Path();
        ret.moveTo(startX, startY);
        ret.lineTo(endX, endY);
        return ret;
    }

    /**
     * Compares only the four coordinates, not type, so a dashed and a solid line over the same
     * points are equal; LineLayer's duplicate check and removal go through this.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Line)) {
            return false;
        }
        Line line = (Line) obj;
        return startX == line.startX && startY == line.startY &&
                endX == line.endX && endY == line.endY;
    }
}
