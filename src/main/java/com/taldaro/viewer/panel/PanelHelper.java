package com.taldaro.viewer.panel;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taldaro.event.EventBus;
import com.taldaro.device.ScreenUtils;
import com.taldaro.util.ui.ViewUtils;
import com.taldaro.viewer.PageLayout;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.event.VideoArgs;
import com.taldaro.viewer.event.ViewerLayout;
import com.taldaro.viewer.res.R;

/**
 * Static show, hide and restore helpers for the panels. Each flag owns one hex digit (1 = 0x1, 16
 * = 0x10, 256 = 0x100), and each CLEAR mask has 0 only in that digit. ANDing with it clears that
 * flag and keeps the others. A new flag at 0x1000 would survive every existing mask.
 */
public class PanelHelper {
    // 何も表示されていないことを示す定数
    final public static int FLAG_NONE = 0;
    // 画像が表示されたことをしめす定数
    final public static int FLAG_IMAGE = 1;
    // 画像が表示されたことをしめす定数の取り消し要求定数
    final public static int CLEAR_IMAGE = 0x11111110;
    // 解答表示が表示されたことを示す定数
    final public static int FLAG_SHEET = 16;
    // 解答表示が表示されたことを示す定数の取り消し要求定数
    final public static int CLEAR_SHEET = 0x11111101;
    // 動画が表示されたことを示す定数
    final public static int FLAG_VIDEO = 256;
    // 動画が表示されたことを示す定数の取り消し要求定数
    final public static int CLEAR_VIDEO = 0x11111011;

    // save state이 존재하지만, 이걸 사용하지 않는 경우 설정
    public static boolean suppressRestore = false;

    /**
     * Shrinks the container from its current height to 0 over 200 ms, then removes the child and
     * hides the container. The container must use FrameLayout.LayoutParams.
     */
    public static void hideView(final ViewGroup view, boolean animate, final int viewHolderId) {
        if (animate) {
            ValueAnimator va = ValueAnimator.ofInt(((FrameLayout.LayoutParams)view.getLayoutParams()).height, 0);
            va.setDuration(200);
            va.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Removal waits for the end, so the panel stays visible while it collapses.
                    PanelHelper.removeChildById(view, viewHolderId);
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    int animatedValue = (int) animation.getAnimatedValue();
                    ViewUtils.setHeight(view, animatedValue);
                }
            });
            va.start();
        } else {
            // Without animation the container keeps its visibility and only drops to zero height.
            PanelHelper.removeChildById(view, viewHolderId);
            ViewUtils.setHeight(view, 0);
        }
    }

    /**
     * Integer math on the page height: 1000 gives 445 in portrait and 600 in landscape.
     * PanelContainer stores the result as minHeight.
     */
    public static int getPanelWidth(Context context) {
       return PageCache.getInstance(context).isPortrait()
               ? PageLayout.pageHeight * 9 / 20 - 5
               : PageLayout.pageHeight * 3 / 5;
    }

    public static int getPanelHeight(Context context) {
        // Multiplying before dividing keeps the 16/20 from truncating to 0. Example: visible
        // height 1000 gives 800.
        return (ScreenUtils.getVisibleHeight(context) * 16) / 20;
    }


    public static void show(final View view, boolean animate) {
        showWithCallback(view, animate, null);
    }

    /**
     * Grows the view from 0 to minHeight over 300 ms. The callback runs only when the animation
     * ends; the instant path never calls it.
     */
    public static void showWithCallback(final View view, boolean animate, final AnimationEndCallback callback) {
        if (animate) {
            ValueAnimator va = ValueAnimator.ofInt(0, PanelContainer.minHeight);
            va.setDuration(300);
            va.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (callback != null) callback.onAnimationFinished();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    int animatedValue = (int) animation.getAnimatedValue();
                    ViewUtils.setHeight(view, animatedValue);
                }
            });
            va.start();
        } else {
            view.setVisibility(View.VISIBLE);
            ViewUtils.setHeight(view, PanelContainer.minHeight);
        }
    }

    public static void removeChildById(ViewGroup parent, int id) {
        View view = parent.findViewById(id);

        // An absent id is a no-op.
        if (view != null) {
            parent.removeView(view);
        }
    }

    public static void restoreState(final View panelContainer, final PanelState panelState) {

            // Posted to run later on the UI thread rather than during restore. Panels reopen in
            // saved child order, through the same events that open them, without animation.
            panelContainer.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (panelState == null) return;

                                        if (panelState.childIds != null && panelState.childIds.length > 0) {
                                            int childCount = panelState.childIds.length;
                                            for (int i=0;i<childCount;i++) {
                                                if (panelState.childIds[i] == R.id.panel_sheet) {
                                                    EventBus.post(new ViewerLayout.LayoutWidth(panelState.sheetId, false));

                                                } else if (panelState.childIds[i] == R.id.panel_image) {
                                                    EventBus.post(new VideoArgs.StringList(panelState.pages, false));

                                                } else if (panelState.childIds[i] == R.id.panel_video) {
                                                    EventBus.post(new VideoArgs.VideoMeta(panelState));
                                                }
                                            }
                                        }
                                    }
                                }
            );
    }

    //===========================================================================================//
    //----------------------------------------------------------------------------------------------------//
    //===========================================================================================//

    public interface AnimationEndCallback {
        void onAnimationFinished();
    }
}
