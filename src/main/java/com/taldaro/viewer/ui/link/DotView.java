/*
 * Base image view for a dot placed from a parsed layout node. load positions the view through
 * ItemRect, keeps the resulting rectangle for center and size queries, and reads the node's Index
 * attribute; subclasses pick the drawable and extend loading.
 */
package com.taldaro.viewer.ui.link;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.appcompat.widget.AppCompatImageView;

import com.taldaro.viewer.layer.ItemRect;

import lib.xmlparser.LObject;

public abstract class DotView extends AppCompatImageView {

    private LObject quizData;
    private RectF rect;
    private int index;

    public DotView(Context context) {
        super(context);
    }

    /**
     * True when this view's bounds, shifted by the offset x,y, lie wholly inside rect; e.g. at
     * position (10,20) with offset (5,5) and size 30x30, the tested box is (15,25)-(45,55).
     */
    public boolean isInside(RectF rect, int x, int y) {
        float thisX = getX() + x;
        float thisY = getY() + y;
        return rect.contains(thisX, thisY, getWidth() + thisX, getHeight() + thisY);
    }

    /**
     * The view is moved only when the ItemRect is valid, but rect is stored either way, so size
     * and center queries use the parsed values even if the view was not placed.
     */
    protected void initLayer(LObject dot, ItemRect.Transform transform) {
        ItemRect itemRect = new ItemRect(dot, transform);
        if (itemRect.isValid()) {
            itemRect.applyTo(this);
        }
        this.rect = itemRect.toRectF();
    }

    /**
     * Layout runs before the index is parsed, so a non-numeric Index leaves the view positioned
     * but the index unchanged and quizData unset.
     */
    public void load(LObject dot, ItemRect.Transform transform) {

        try {
            initLayer(dot, transform);
            setIndex(Integer.parseInt(dot.getValue("Index")));
            quizData = dot;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Midpoint of the stored rect; e.g. (10,20)-(30,60) gives (20,40).
     */
    public PointF getCenter() {
        PointF center = new PointF();
        center.x = rect.left + rect.width() / 2;
        center.y = rect.top + rect.height() / 2;
        return center;
    }

    /**
     * Returns 0 until load has stored a rect.
     */
    public float getDotHeight() {
        return rect != null ? rect.height() : 0;
    }

    public float getDotWidth() {
        return rect != null ? rect.width() : 0;
    }

    public int getIndex() {
        return index;
    }

    public LObject getQuizData() {
        return quizData;
    }

    public RectF getRect() {
        return rect;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
