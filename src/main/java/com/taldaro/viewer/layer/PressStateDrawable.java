/*
 * Builds button backgrounds as state-list drawables, choosing images by the mode in the first
 * parameter. addState records which states received an image. onStateChange uses that record to
 * drop the alpha on press when no pressed image was added, so such buttons still show feedback.
 */
package com.taldaro.viewer.layer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseArray;

import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.cache.PageImages;
import com.taldaro.viewer.res.R;

@SuppressLint("UseSparseArrays")
public class PressStateDrawable extends StateListDrawable {
    private static final int OPAQUE_ALPHA = 255;
    private static final int PRESSED_ALPHA = 150;

    /**
     * Remembers every state attribute passed to addState, so onStateChange can tell whether a
     * pressed image exists.
     */
    private SparseArray<Boolean> pressedStates = new SparseArray<>();

    private boolean isStateSet(int state) {
        // A state that was never added reads as false.
        if (pressedStates != null && pressedStates.get(state) != null) {
            return pressedStates.get(state);
        }
        return false;
    }

    private boolean hasPressedState(int[] states) {
        boolean hasPressedState = false;
        for (int state : states) {
            if (state == android.R.attr.state_pressed) {
                hasPressedState = true;
                break;
            }
        }
        return hasPressedState;
    }

    public static Drawable createDrawable(Context context, String type, String[] params, int width, int height) {
        Drawable unpressed = null;
        Drawable pressed = null;
        PressStateDrawable bg = new PressStateDrawable();
        // Mode is -1 when params is null or empty; a non-numeric first part throws
        // NumberFormatException.
        int mode = params == null || params.length == 0 ? -1 : Integer.parseInt(params[0]);
        switch (mode) {
            case 0:
                // Mode 0 returns the shared default drawable itself, not a PressStateDrawable, so
                // it has no dimming.
                return context.getResources().getDrawable(R.drawable.button_default);
            case 1:
                if (params != null && params.length >= 2) {
                    // Mode 1 loads asset files "off_<name>.png" and "on_<name>.png" under the
                    // kind's directory prefix, at the button's size. The unpressed asset is used
                    // only in double-page mode, and a placeholder is used otherwise.
                    String pre = PageImages.getPageDirPrefix(type);
                    unpressed = BookConfig.isDoublePageMode() ?
                            new BitmapDrawable(PageImages.loadAssetBitmap(context,
                                    pre + "off_" + params[1] + ".png", width, height)) :
                            context.getResources().getDrawable(R.drawable.button_placeholder);
                    pressed = new BitmapDrawable(PageImages.loadAssetBitmap(context,
                            pre + "on_" + params[1] + ".png", width, height));
                }
                break;
            case 3:
                if (params != null && params.length >= 2) {
                    unpressed = BookConfig.isDoublePageMode() ?
                            new BitmapDrawable(PageImages.loadButtonBitmap(params[1] + "_off", width, height)) :
                            context.getResources().getDrawable(R.drawable.button_placeholder);
                    // Mode 3 uses button bitmaps "<name>_on" and "<name>_off". When the pressed
                    // bitmap is missing, no pressed state is added and the dimming path applies.
                    Bitmap pressedBitmap = PageImages.loadButtonBitmap(params[1] + "_on", width, height);
                    pressed = pressedBitmap == null ? null : new BitmapDrawable(pressedBitmap);
                }
                break;
            // Other modes, and modes 1 or 3 with fewer than two parts, return a drawable with no
            // states.
            default:
                break;
        }

        if (pressed != null) {
            // The pressed state is added before the empty set, because a state list takes the
            // first matching entry and the empty set matches every state.
            bg.addState(new int[]{android.R.attr.state_pressed}, pressed);
        }
        if (unpressed != null) {
            // An empty set adds nothing to pressedStates, so an unpressed image alone does not
            // count as a pressed image.
            bg.addState(new int[]{}, unpressed);
        }

        return bg;
    }

    @Override
    public void addState(int[] stateSet, Drawable drawable) {
        super.addState(stateSet, drawable);
        for (int state : stateSet) {
            pressedStates.put(state, true);
        }
    }

    @Override
    public boolean onStateChange(int[] stateSet) {
        // Dim the drawable on press when no dedicated pressed image was added.
        boolean hasPressedState = hasPressedState(stateSet);
        // Example: in mode 3 without an "_on" bitmap, only the empty-set state exists, so pressing
        // sets alpha to 150 out of 255 and releasing restores 255.
        if (hasPressedState && !isStateSet(android.R.attr.state_pressed)) {
            setAlpha(PRESSED_ALPHA);
        } else {
            setAlpha(OPAQUE_ALPHA);
        }
        return super.onStateChange(stateSet);
    }
}
