/*
 * Draws dashed straight segments over a view, one per pointer id, each running from a fixed start
 * point to an end point that is replaced as updates arrive. addSegment, updateSegmentEnd and
 * removeSegment change the map and keep the view in step: drawing is switched on when the first
 * segment is added, each end update or removal invalidates the view, and drawing is switched off
 * once the map is empty. draw(Canvas) then strokes every segment that has an end.
 */
package com.taldaro.viewer.layer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.View;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class PathLayer {
    /**
     * the view the segments are drawn on; its drawing is turned on only while segments exist
     */
    private View view;

    /**
     * key - pointerId
     * value - segment started by that pointer
     */
    private HashMap<Integer, Segment> segments;
    private Paint paint;

    public PathLayer(View view) {
        this.view = view;

        segments = new HashMap<>();

        paint = new Paint();
        paint.setColor(Color.argb(255, 32, 32, 32));
        paint.setStrokeWidth(3.5f);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
    }

    public void addSegment(int pointerId, float x0, float y0) {
        // Checked before the put so drawing is enabled only when going from zero to one segment;
        // reusing a pointerId replaces its segment without changing the count.
        if (isEmpty()) {
            view.setWillNotDraw(false);
        }
        segments.put(pointerId, new Segment(x0, y0));
    }

    public void draw(Canvas canvas) {
        Set<Integer> keys = segments.keySet();
        if (keys != null && keys.size() > 0) {
            Iterator<Integer> iterator = keys.iterator();
            while (iterator != null && iterator.hasNext()) {
                int pointerId = iterator.next();
                Segment segment = segments.get(pointerId);
                // A new segment has no end until updateSegmentEnd is called, so it is skipped here
                // rather than handing a null end to toPath.
                if (segment != null && segment.start != null && segment.end != null) {
                    canvas.drawPath(segment.toPath(), paint);
                }
            }
        }
    }

    /**
     * @return Returns {@code true} if there is no segment
     */
    public boolean isEmpty() {
        return segments.size() == 0;
    }

    /**
     * Overwrites the old end point of the segment
     */
    public void updateSegmentEnd(int pointerId, float x, float y) {
        // An unknown pointer id changes nothing and triggers no redraw.
        Segment segment = segments.get(pointerId);
        if (segment != null) {
            segment.setEnd(x, y);
            view.invalidate();
        }
    }

    public void removeSegment(int pointerId) {
        segments.remove(pointerId);
        // Invalidates even when the id was not present.
        view.invalidate();
        if (isEmpty()) {
            view.setWillNotDraw(true);
        }
    }

    /**
     * start is set once at construction; end stays null until setEnd, and toPath must not be
     * called before then.
     */
    public static class Segment {
        public PointF start, end;

        public Segment(float x, float y) {
            start = new PointF(x, y);
        }

        public Path toPath() {
            Path path = new Path();
            path.moveTo(start.x, start.y);
            path.lineTo(end.x, end.y);
            return path;
        }

        public void setEnd(float x, float y) {
            end = new PointF(x, y);
        }
    }
}
