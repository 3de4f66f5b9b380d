/*
 * Base frame for page elements whose position and size come from a "Rect" attribute. setData
 * stores that attribute and then applies it as comma-separated x, y, width and height, each
 * divided by PageLayout.scale. The nested factory maps the three type codes to FocusButton,
 * ExerciseButton and ExerciseMarker, either building and positioning an instance or returning the
 * class.
 */
package com.taldaro.viewer.answer;

import android.content.Context;
import android.graphics.PointF;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taldaro.viewer.PageLayout;

import lib.xmlparser.LObject;

public abstract class ElementView extends FrameLayout {

    public final static int TYPE_ZERO = 0;
    public final static int TYPE_ONE = 1;
    public final static int TYPE_TWO = 2;

    private int pageNumber;
    private String rect;

    public ElementView(Context context, int page) {
        super(context);
        setPageNumber(page);
    }

    /**
     * The edges are excluded by the strict comparisons. Width and height come from the layout
     * params, so those must be set, for example by applyRect, before this is called.
     */
    public boolean containsPoint(PointF point) {
        ViewGroup.LayoutParams params = getLayoutParams();
        return this.getX() < point.x && point.x < (this.getX() + params.width)
                && this.getY() < point.y && point.y < (this.getY() + params.height);
    }

    /**
     * With "100,50,200,80" and a scale of 2, the element is placed at (50, 25) with size 100 by
     * 40. Width and height are truncated to whole pixels. A null rect or fewer than four parts
     * changes nothing, and a non-numeric part throws NumberFormatException.
     */
    protected void applyRect(String rect) {
        if(rect == null)
            return;
        String[] coords = rect.split(",");
        if (coords.length < 4)
            return;
        float x = Float.parseFloat(coords[0]) / PageLayout.scale;
        float y = Float.parseFloat(coords[1]) / PageLayout.scale;
        int width  = (int)(Float.parseFloat(coords[2]) / PageLayout.scale);
        int height = (int)(Float.parseFloat(coords[3]) / PageLayout.scale);
        setX(x);
        setY(y);
        setLayoutParams(new FrameLayout.LayoutParams(width, height));
    }

    public int getPageNumber() {
        return pageNumber;
    }

    protected String getRect() {
        return rect;
    }

    public void setData(LObject elementInfo) {
        setRect(elementInfo);
        applyRect(getRect());
    }

    protected void setPageNumber(int page) {
        pageNumber = page;
    }

    protected void setRect(LObject elementInfo) {
        // Without a "Rect" value the previously stored rect is kept.
        if(elementInfo != null && elementInfo.getValue("Rect") != null) {
            rect = elementInfo.getValue("Rect");
        }
    }

    public static class ElementFactory {
        /**
         * An unknown type returns null without calling setData.
         */
        public static ElementView create(Context context, int elementType, int page, LObject elementInfo) {
            ElementView element = null;
            if (elementType == ElementView.TYPE_ZERO) {
                element = new FocusButton(context, page);
            } else if (elementType == ElementView.TYPE_ONE) {
                element = new ExerciseButton(context, page);
            } else if (elementType == ElementView.TYPE_TWO) {
                element = new ExerciseMarker(context, page);
            }
            if (element != null) {
                element.setData(elementInfo);
            }
            return element;
        }

        /**
         * Uses the same type-to-class mapping as create, with null for unknown codes.
         */
        public static Class classForType(int elementType) {
            if (elementType == ElementView.TYPE_ZERO) {
                return FocusButton.class;
            } else if (elementType == ElementView.TYPE_ONE) {
                return ExerciseButton.class;
            } else if (elementType == ElementView.TYPE_TWO) {
                return ExerciseMarker.class;
            } else {
                return null;
            }
        }
    }
}
