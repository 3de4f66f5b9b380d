/*
 * Reads a rectangle for one page item from a config object as the comma-separated
 * "left,top,width,height" found under "Rect", or under "CheckRect" when "Rect" is empty. It maps
 * that rectangle into view coordinates by subtracting an optional offset and dividing by a scale,
 * either given directly or held in a Transform. The result can be turned into a RectF, or applied
 * as a view's position and FrameLayout size. The fields stay at -1 when no value is found, and
 * isValid tells that case apart.
 */
package com.taldaro.viewer.layer;

import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.taldaro.viewer.focus.FocusPage;

import lib.xmlparser.LObject;

public class ItemRect {

    private static final String RECT_KEY = "Rect";
    private static final String CHECK_RECT_KEY = "CheckRect";
    private static final String SEPARATOR = ",";
    private static final int INDEX_LEFT = 0;
    private static final int INDEX_TOP = 1;
    private static final int INDEX_WIDTH = 2;
    private static final int INDEX_HEIGHT = 3;

    /**
     * Each field keeps -1 when no rect value exists; if a later number fails to parse, the fields
     * parsed before it keep their new values.
     */
    public float left = -1;
    public float top = -1;
    public int width = -1;
    public int height = -1;

    /**
     * The value must hold at least four comma-separated numbers. For example, "40,80,200,100" with
     * scale 2 gives left 20, top 40, width 100 and height 50. The int cast truncates width and
     * height toward zero.
     */
    public ItemRect(LObject config, float scale) {
        String rectConfig = getValueOrNull(getRectKey(config), config);
        String[] rects = splitValues(rectConfig);
        if (rects == null) {
            return;
        }
        try {
            left = Float.parseFloat(rects[INDEX_LEFT]) / scale;
            top = Float.parseFloat(rects[INDEX_TOP]) / scale;
            width = (int) (Float.parseFloat(rects[INDEX_WIDTH]) / scale);
            height = (int) (Float.parseFloat(rects[INDEX_HEIGHT]) / scale);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public static String[] splitValues(String config) {
        String[] results = config == null ? null : config.split(SEPARATOR);
        return results;
    }

    /**
     * Falls back to "CheckRect" whenever "Rect" is absent or empty, without checking that
     * "CheckRect" exists.
     */
    public static String getRectKey(LObject config) {
        String key = RECT_KEY;
        if (TextUtils.isEmpty(config.getValue(RECT_KEY))) {
            key = CHECK_RECT_KEY;
        }
        return key;
    }

    /**
     * Maps an empty value to null, so splitValues and the constructors treat missing and empty
     * keys the same way.
     */
    public static String getValueOrNull(String key, LObject config) {
        String value = config.getValue(key);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        return config.getValue(key);
    }

    public RectF toRectF() {
        RectF rect = new RectF();
        rect.left = left;
        rect.top = top;
        rect.right = rect.left + width;
        rect.bottom = rect.top + height;
        return rect;
    }

    /**
     * The -1 defaults fail this test, so it rejects a rectangle that was never parsed and any
     * rectangle of zero size.
     */
    public boolean isValid() {
        return left >= 0 && top >= 0 && width > 0 && height > 0;
    }

    public void applyTo(View view) {
        view.setX(left);
        view.setY(top);
        view.setLayoutParams(new FrameLayout.LayoutParams(width, height));
    }

    /**
     * The offset is subtracted before scaling, and only from the position. For example,
     * "300,200,100,50" with offset (100,50) and scale 2 gives left 100, top 75, width 50 and
     * height 25.
     */
    public ItemRect(LObject config, Transform transform) {
        String rectConfig = getValueOrNull(getRectKey(config), config);
        String[] rects = splitValues(rectConfig);
        if (rects == null) {
            return;
        }
        try {
            left = (Float.parseFloat(rects[INDEX_LEFT]) - transform.offsetX) / transform.scale;
            top = (Float.parseFloat(rects[INDEX_TOP]) - transform.offsetY) / transform.scale;
            width = (int) (Float.parseFloat(rects[INDEX_WIDTH]) / transform.scale);
            height = (int) (Float.parseFloat(rects[INDEX_HEIGHT]) / transform.scale);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * These offsets are added after the transform, so they are in view pixels, not config units.
     */
    public ItemRect(LObject config, Transform scale, int offsetX, int offsetY) {
        this(config, scale);
        left += offsetX;
        top += offsetY;
    }

    /**
     * Holds the mapping from config coordinates to view coordinates: view = (config - offset) /
     * scale. Width and height are only divided by the scale.
     */
    public static class Transform {
        public float offsetX = 0;
        public float offsetY = 0;
        public float scale = 1;

        public Transform(float scale) {
            this.offsetX = 0;
            this.offsetY = 0;
            this.scale = scale;
        }

        public Transform(float scale, float offsetX, float offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.scale = scale;
        }

        public Transform(FocusPage focus) {
            this.offsetX = focus.left;
            this.offsetY = focus.top;
            this.scale = focus.scale;
        }
    }
}
