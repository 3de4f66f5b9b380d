/*
 * Keeps a list of lines and draws them onto a canvas with one of two paints that share color and
 * 3.5 stroke width and differ only in a dash effect. addLine skips a line equal to one already
 * held and removeLine drops the first equal one; subclasses add their own drawing on top.
 */
package com.taldaro.viewer.ui.link;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

public abstract class LineLayer {

    private ArrayList<Line> lines = new ArrayList<>();
    private Paint normalPaint;
    private Paint selectedPaint;

    public LineLayer() {

        normalPaint = new Paint();
        normalPaint.setColor(Color.argb(255, 32, 32, 32));
        normalPaint.setStrokeWidth(3.5f);
        normalPaint.setAntiAlias(true);
        normalPaint.setDither(true);
        normalPaint.setStyle(Paint.Style.STROKE);

        selectedPaint = new Paint();
        selectedPaint.setColor(Color.argb(255, 32, 32, 32));
        selectedPaint.setStrokeWidth(3.5f);
        selectedPaint.setAntiAlias(true);
        selectedPaint.setDither(true);
        selectedPaint.setStyle(Paint.Style.STROKE);
        // Dash intervals of 5 on, 5 off, starting at phase 0.
        selectedPaint.setPathEffect(new DashPathEffect(new float[] {5,5}, 0));
    }

    /**
     * Since Line.equals ignores type, adding a dashed line where a solid one with the same
     * endpoints exists does nothing.
     */
    public void addLine(Line line) {

        if (lines != null && !lines.contains(line)) {
            lines.add(line);
        }
    }

    public void clear() {
        lines.clear();
    }

    /**
     * Lines are drawn in insertion order, so later lines paint over earlier ones.
     */
    public void draw(Canvas canvas) {

        for (Line line : lines) {

            Path path = line.toPath();
            Paint paintFor = paintFor(line);
            canvas.drawPath(path, paintFor);
        }
    }

    /**
     * Any type other than TYPE_SOLID gets the dashed paint.
     */
    protected Paint paintFor(Line line) {
        return line.type == Line.TYPE_SOLID ? normalPaint : selectedPaint;
    }

    public void removeLine(Line line) {

        if (lines != null) {
            lines.remove(line);
        }
    }
}
