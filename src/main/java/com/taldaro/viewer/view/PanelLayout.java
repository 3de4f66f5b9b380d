/*
 * Base panel view that tracks whether it is active and the orientation passed at its last
 * activation, defaulting to vertical; subclasses extend activate and hide to add showing and
 * hiding.
 */
package com.taldaro.viewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public abstract class PanelLayout extends RelativeLayout {

    private int orientation = LinearLayout.VERTICAL;
    private boolean active = false;

    public PanelLayout( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    public void reset() {
        active = false;
    }

    /**
     * Ignores animate here and only clears the active flag through reset.
     */
    public void hide( boolean animate ) {
        reset();
    }

    public boolean isActive() {
        return active;
    }

    public void activate( int orientation ) {
        active = true;
        this.orientation = orientation;
    }

    public void deactivate() {
        active = false;
    }

    public int getOrientation() {
        return orientation;
    }

}
