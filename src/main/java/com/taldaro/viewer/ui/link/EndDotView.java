/*
 * Target dot that a match line can end on, drawn with the end-dot image, with distance and
 * proximity tests used to pick the dot under a finger.
 */
package com.taldaro.viewer.ui.link;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;

import com.taldaro.util.MathUtils;
import com.taldaro.viewer.res.R;

public class EndDotView extends DotView {

    public EndDotView(Context context) {
        super(context);
        setImageResource(R.drawable.end_dot);
    }

    /**
     * Distance from the rect center to (x,y) as computed by MathUtils.diagonalLength, returned as
     * an int.
     */
    public int distanceTo(float x, float y) {
        PointF center = getCenter();
        return MathUtils.diagonalLength(center.x, x, center.y, y);
    }

    /**
     * Strict test against the rect grown by the end_dot_touch_margin dimension on every side; a
     * point exactly on the grown edge does not count as near.
     */
    public boolean isNear(float subjectX, float subjectY) {

        Resources res = getResources();
        float ext = res.getDimension(R.dimen.end_dot_touch_margin);

        RectF rect = getRect();
        RectF activationRegion = new RectF(rect.left - ext, rect.top - ext, rect.right + ext, rect.bottom + ext);
        return activationRegion.left < subjectX && activationRegion.right > subjectX &&
                activationRegion.top < subjectY && activationRegion.bottom > subjectY;
    }
}
