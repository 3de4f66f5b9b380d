package com.taldaro.viewer.cache;

import android.graphics.Color;

/**
 * Display settings shared by the open book's views.
 */
public class ViewerState {
    /** Fill colour of a checked multiple-choice button. */
    public static int choiceStyle = Color.rgb(0x33, 0x66, 0xCC);
}
