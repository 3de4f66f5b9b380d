/*
 * Animates a view's layout size toward a square of the given width, used as a sound level meter.
 * The start size is read from the view when the animation is built, and each frame writes
 * interpolated layout params and requests layout.
 */
package com.belsalin.recording;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class DecibelAnimation extends Animation {

    private float startWidth;
    private float startHeight;
    private float endWidth;
    private float endHeight;
    private View targetView;

    public DecibelAnimation(View targetView, float toWidth, int duration) {
        startHeight = targetView.getHeight();
        startWidth = targetView.getWidth();

        this.endWidth = toWidth;
        this.endHeight = toWidth;
        this.targetView = targetView;

        setInterpolator(new AccelerateInterpolator());
        setDuration(duration);
    }

    // Scales the width with the amplitude (out of 16000), capped at 75% of maxWidth
    public static int computeDecibelWidth(int offset, int maxWidth, int amplitude) {
        // For maxWidth 400, offset 100 and amplitude 4000: 4000*100/16000 = 25 percent, 400*25/100
        // = 100, 100+100 = 200, under the cap of 300. Amplitudes below 160 round to 0 percent and
        // leave only the offset.
        return Math.min((int) (0.75f * maxWidth), offset + maxWidth * (amplitude * 100 / 16000) / 100);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float height = (endHeight - startHeight) * interpolatedTime + startHeight;
        float width = (endWidth - startWidth) * interpolatedTime + startWidth;
        ViewGroup.LayoutParams params = targetView.getLayoutParams();
        params.height = (int) height;
        params.width = (int) width;
        targetView.requestLayout();
    }
}
