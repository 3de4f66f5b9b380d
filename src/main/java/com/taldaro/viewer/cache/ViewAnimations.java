/*
 * Hides a view either at once or after a loaded animation finishes. hide picks the path, and
 * animateOut defers the switch to GONE until the animation's end callback, so the view stays
 * visible while it plays.
 */
package com.taldaro.viewer.cache;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class ViewAnimations {
    public static void animateOut(Context context, final View viewToHide, int animId) {
        // animId must name an animation resource; a fresh animation is loaded on each call.
        Animation animation = AnimationUtils.loadAnimation(context, animId);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {}

            @Override
            public void onAnimationRepeat(Animation a) {}

            @Override
            public void onAnimationEnd(Animation a) {
                viewToHide.setVisibility(View.GONE);
            }
        });
        viewToHide.startAnimation(animation);
    }

    public static void hide(Context context, View view, int animId, boolean animate) {
        if (animate) {
            animateOut(context, view, animId);
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
