/*
 * Holds the crop of one book page shown as a slider page: its source rectangle, scale, group id
 * (-1 when unset) and the layout size its views are given.
 */
package com.taldaro.viewer.focus;

import com.taldaro.viewer.layer.ItemRect;

public class FocusPage {
    public float scale;
    public int pageNumber;
    public int left;
    public int top;
    public int width;
    public int height;
    public int groupId = -1;
    public int layoutWidth;
    public int layoutHeight;

    public FocusPage(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public FocusPage(float scale) {
        left = 0;
        top = 0;
        this.scale = scale;
    }

    public ItemRect.Transform toLayerData() {
        return new ItemRect.Transform(this);
    }
}
