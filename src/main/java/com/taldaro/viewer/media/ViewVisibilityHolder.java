/*
 * Wraps one view so subclasses can show or hide it while keeping the last requested state; the
 * flag changes even when the view is null, and refresh is left to subclasses.
 */
package com.taldaro.viewer.media;

import android.view.View;

public abstract class ViewVisibilityHolder {
    private View view;
    private boolean visible = false;

    public ViewVisibilityHolder(View view){
        this.view = view;
    }

    public abstract void refresh();

    public void hide(){
        if( view!=null ){
            view.setVisibility(View.GONE);
        }
        visible = false;
    }

    public void show(){
        if( view!=null ){
            view.setVisibility(View.VISIBLE);
        }
        visible = true;
    }

    public boolean isVisible(){
        return visible;
    }
}
