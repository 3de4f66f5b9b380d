/*
 * Builds two-state round backgrounds for choice toggles, with the choice's label painted into the
 * oval itself. createStateDrawable gets the label of a single choice from QuizFormat and pairs a
 * checked oval with a default one. Both ovals come from labelled(), which subclasses ShapeDrawable
 * to draw centred text over the fill.
 */
package com.taldaro.util.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;

import com.taldaro.viewer.quiz.util.QuizFormat;

/**
 * Drawables for choice buttons that carry their own label.
 */
public class StateDrawables {

    /**
     * A round button showing the label of choice index in the symbol set choiceType: dark on
     * light grey, or white on checkedColor when checked.
     */
    public static StateListDrawable createStateDrawable(Context context, int checkedColor, String choiceType, int index) {
        // A flag array with only its last slot set makes joinCheckedLabels return just this
        // choice's label; for index 2 the array is {false, false, true}.
        boolean[] flags = new boolean[index + 1];
        flags[index] = true;
        String label = QuizFormat.joinCheckedLabels(choiceType, flags);

        StateListDrawable states = new StateListDrawable();
        // The checked entry goes first because StateListDrawable uses the first entry that
        // matches, and the empty state set that follows matches every state.
        states.addState(new int[] { android.R.attr.state_checked }, labelled(label, checkedColor, Color.WHITE));
        states.addState(new int[0], labelled(label, Color.rgb(0xEE, 0xEE, 0xEE), Color.DKGRAY));
        return states;
    }

    private static Drawable labelled(final String label, int fill, final int textColor) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape()) {
            @Override
            protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
                super.onDraw(shape, canvas, paint);
                Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
                text.setColor(textColor);
                text.setTextAlign(Paint.Align.CENTER);
                text.setTextSize(shape.getHeight() / 2);
                // The text is half the oval's height, and the baseline sits so the glyphs' middle
                // falls on the vertical centre: the baseline plus (ascent + descent) / 2 equals
                // height / 2, since ascent is negative.
                canvas.drawText(label, shape.getWidth() / 2, (shape.getHeight() - text.ascent() - text.descent()) / 2, text);
            }
        };
        drawable.getPaint().setColor(fill);
        return drawable;
    }
}
