/*
 * Panel that opens and closes a wrapper view, and an optional tag view, next to the control that
 * opened it. attachTool must run first: it stores that control, finds the wrapper and tag by id,
 * sets margins from the control's position and picks vertical or horizontal animations. activate
 * and hide then play those animations, while the control's checked or selected state is managed
 * through its RadioGroup or CompoundButton.
 */
package com.taldaro.viewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.taldaro.util.ui.AnimationUtil;
import com.taldaro.util.ui.LayoutUtil;
import com.taldaro.viewer.res.R;

import java.lang.reflect.Field;

public abstract class ToolPanel extends PanelLayout {

    /**
     * Animation resources used by activate and hide; setAnimation overwrites all four, so
     * setShowHideAnim must be called after attachTool to take effect.
     */
    private int showWrapperAnim = R.anim.wrapper_show_vertical;
    private int hideWrapperAnim = R.anim.wrapper_hide_vertical;
    private int showTagAnim = R.anim.tag_show_vertical;
    private int hideTagAnim = R.anim.tag_hide_vertical;

    private ViewGroup wrapper;
    /**
     * The control the panel aligns to and whose selection it clears on hide.
     */
    private View aliner;
    private View tagView;

    public ToolPanel( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    /**
     * Checks isActive because the panel may have been activated again while the hide animation
     * ran; then it stays visible.
     */
    private void onHideAnimationEnd( Animation animation ) {
        if ( !isActive() ) {
            aliner.setSelected( false );
            setVisibility( GONE );
        }
    }

    @Override
    public void hide( boolean animate ) {
        // super.hide clears the active flag first, which the end callback relies on.
        super.hide( animate );
        if ( animate ) {
            AnimationUtil.playAnimation( getContext(), tagView, hideTagAnim );
            AnimationUtil.playAnimationWithCallback( getContext(), wrapper, hideWrapperAnim,
                    this::onHideAnimationEnd );
        } else {
            aliner.setSelected( false );
            setVisibility( GONE );
        }
    }

    @Override
    public void activate( int orientation ) {
        super.activate( orientation );
        AnimationUtil.playAnimation( getContext(), tagView, showTagAnim );
        AnimationUtil.playAnimation( getContext(), wrapper, showWrapperAnim );
        setVisibility( VISIBLE );
    }

    public void clearRadioSelection() {
        if ( aliner != null ) {
            ViewParent ancestor = aliner.getParent();
            if ( ancestor != null && ancestor instanceof RadioGroup ) {
                RadioGroup group = ((RadioGroup) ancestor);
                group.clearCheck();
            }
        }
    }

    public View getAliner() {
        return aliner;
    }

    public ViewGroup getWrapper() {
        return wrapper;
    }

    // Looks up a view id by its field name; -1 when there is none.
    protected int findTagId( String resName ) {
        int id;
        try {
            // Reads the static field of R.id by reflection, so the name must match a declared id;
            // attachTool treats the -1 result as having no tag view.
            Class cls = R.id.class;
            Field fld = cls.getField( resName );
            id = fld.getInt( cls );
        } catch ( NoSuchFieldException | IllegalArgumentException | IllegalAccessException e ) {
            e.printStackTrace();
            id = -1;
        }
        return id;
    }

    public void attachTool( View alignee, int orientation, int targetId, int tagId ) {
        aliner = alignee;
        wrapper = (ViewGroup) findViewById( targetId );
        // With no tag id, any tag view found by an earlier attachTool is kept.
        if ( tagId != -1 ) {
            tagView = findViewById( tagId );
            if ( tagView != null ) {
                tagView.setClickable( false );
            }
        }
        // aliner must be set before this, since setPosition reads its left or top edge.
        setPosition( orientation );
        setAnimation( orientation );

        clearRadioSelection();
    }

    public void setShowHideAnim( int showId, int hideId ) {
        showWrapperAnim = showId;
        hideWrapperAnim = hideId;
    }

    /**
     * Vertical panels get marginV in the third setMargins slot, others get marginH in the first,
     * with -1 in the rest, for both tag and wrapper.
     */
    public void adjustMargins( int orientation, int marginV, int marginH ) {
        if ( orientation == LinearLayout.VERTICAL ) {
            LayoutUtil.setMargins( tagView, -1, -1, marginV, -1 );
            LayoutUtil.setMargins( wrapper, -1, -1, marginV, -1 );
        } else {
            LayoutUtil.setMargins( tagView, marginH, -1, -1, -1 );
            LayoutUtil.setMargins( wrapper, marginH, -1, -1, -1 );
        }
    }

    /**
     * Flips the checked state and mirrors it into selected so both stay in step; does nothing for
     * controls that are not CompoundButtons.
     */
    public void toggleCheck() {
        if ( aliner != null && aliner instanceof CompoundButton ) {
            CompoundButton button = (CompoundButton) aliner;
            boolean checked = !button.isChecked();
            button.setSelected( checked );
            button.setChecked( checked );
        }
    }

    protected void setAnimation( int orientation ) {
        if ( orientation == LinearLayout.VERTICAL ) {
            showWrapperAnim = R.anim.wrapper_show_vertical;
            hideWrapperAnim = R.anim.wrapper_hide_vertical;
            showTagAnim = R.anim.tag_show_vertical;
            hideTagAnim = R.anim.tag_hide_vertical;
        } else {
            showWrapperAnim = R.anim.wrapper_show_horizontal;
            hideWrapperAnim = R.anim.wrapper_hide_horizontal;
            showTagAnim = R.anim.tag_show_horizontal;
            hideTagAnim = R.anim.tag_hide_horizontal;
        }
    }

    /**
     * Vertical panels take their offset from the control's left edge, horizontal ones from its
     * top.
     */
    protected void setPosition( int orientation ) {
        if ( orientation == LinearLayout.VERTICAL && aliner != null ) {
            LayoutUtil.setMargins( tagView, -1, -1, aliner.getLeft(), -1 );
            LayoutUtil.setMargins( wrapper, -1, -1, aliner.getLeft(), -1 );
        } else {
            LayoutUtil.setMargins( tagView, aliner.getTop(), -1, -1, -1 );
            LayoutUtil.setMargins( wrapper, aliner.getTop(), -1, -1, -1 );
        }
    }

    @Override
    public View getTag() {
        return tagView;
    }

}
