/*
 * Starts animations on views in two styles. ObjectAnimator drives a named float property, and view
 * animations are loaded from resources, optionally reporting their end through OnEnd. Nothing is
 * kept between calls; each method creates and starts its own animation.
 */
package com.taldaro.util.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Starts property and view animations.
 */
public class AnimationUtil {

    /** Called when a view animation ends. */
    public interface OnEnd {
        void onAnimationEnd(Animation animation);
    }

    /**
     * Animates a float property such as "x" or "y" from one value to another.
     */
    public static void animateProperty(View target, String property, int durationMs, float from, float to) {
        // The property name is resolved to a setter on the target, so "x" drives setX.
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, property, from, to);
        animator.setDuration(durationMs);
        animator.start();
    }

    /**
     * Loads the animation resource and starts it on the view; a panel without the view (null) has nothing to animate.
     */
    public static void playAnimation(Context context, View view, int animRes) {
        if (view != null) view.startAnimation(AnimationUtils.loadAnimation(context, animRes));
    }

    public static void playAnimationWithCallback(Context context, View view, int animRes, OnEnd callback) {
        Animation animation = AnimationUtils.loadAnimation(context, animRes);
        // Only the end event is forwarded; start and repeat stay empty. The listener is attached
        // before startAnimation, so the end cannot pass unreported.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                callback.onAnimationEnd(a);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        view.startAnimation(animation);
    }
}
