/*
 * Draws a circular progress indicator as stroked arcs. The setters store degrees and call
 * invalidate, and onDraw paints the whole picture each frame. The rim is always drawn. After it
 * comes either the spinning arc or the secondary and primary progress arcs, never both. While
 * spinning, onDraw advances spinStart itself and asks for the next animation frame, so drawing
 * alone drives the animation until stopSpinning() clears the flag.
 */
package com.belsalin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress. Progress and secondary progress are in degrees (0..360), drawn as arcs from
 * the top; spin() turns a short arc round until stopSpinning().
 */
public class ProgressWheel extends View {

    /**
     * Length of the spinning arc, in degrees.
     */
    private static final int SPIN_ARC = 60;
    /**
     * Degrees the spinning arc moves each frame, so a full turn takes 360 / 6 = 60 frames.
     */
    private static final int SPIN_STEP = 6;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint secondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    private int progress = 0;
    private int secondaryProgress = 0;
    private boolean spinning = false;
    private int spinStart = 0;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The 3 dp stroke is converted to pixels through the display density: at density 2.0 the
        // stroke is 6 px.
        float width = 3 * getResources().getDisplayMetrics().density;
        setupPaint(rimPaint, Color.argb(60, 0, 0, 0), width);
        setupPaint(secondaryPaint, Color.rgb(160, 200, 230), width);
        setupPaint(barPaint, Color.rgb(30, 120, 200), width);
    }

    private static void setupPaint(Paint paint, int color, float width) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setSecondaryProgress(int secondaryProgress) {
        this.secondaryProgress = secondaryProgress;
        invalidate();
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the arc's path, so insetting the bounds by half its width keeps
        // the outer edge inside the view instead of clipping it.
        float inset = barPaint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        if (spinning) {
            // Android measures arc angles from the 3 o'clock position, so subtracting 90 starts at
            // the top. With spinStart 30 the arc runs from -60 to 0 degrees.
            canvas.drawArc(bounds, spinStart - 90, SPIN_ARC, false, barPaint);
            // Wraps with % 360: after 354 the next start is 0, which keeps the int from growing
            // without bound.
            spinStart = (spinStart + SPIN_STEP) % 360;
            // Schedules the next frame. The return skips the progress arcs, so progress set while
            // spinning shows only after stopSpinning().
            postInvalidateOnAnimation();
            return;
        }
        // The secondary arc is drawn first so the primary arc paints over it where they overlap;
        // progress 180 is a half circle running clockwise from the top down to the bottom.
        canvas.drawArc(bounds, -90, secondaryProgress, false, secondaryPaint);
        canvas.drawArc(bounds, -90, progress, false, barPaint);
    }
}
