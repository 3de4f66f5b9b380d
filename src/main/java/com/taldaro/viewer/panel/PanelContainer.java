package com.taldaro.viewer.panel;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.squareup.otto.Subscribe;

import com.taldaro.event.EventBus;
import com.taldaro.device.ScreenUtils;
import com.taldaro.util.ui.ViewUtils;
import com.taldaro.viewer.event.Overlays;
import com.taldaro.viewer.event.VideoArgs;
import com.taldaro.viewer.event.ViewerLayout;
import com.taldaro.viewer.res.R;

/**
 * Hosts the sheet, image and video panels. openFlags records which are open, and the container
 * collapses only when the last one closes.
 */
public class PanelContainer extends RelativeLayout {
    // 보조형들표시가 나타나는 축소도표시의 높이
    public static int minHeight;
    // 보조형들표시를 크게 표시할때의 높이
    public static int maxHeight;

    // track current status
    private int openFlags;
    /**
     * -1 means no sheet is open. It holds the id exactly as received, which onOpenSheet compares
     * to skip reopening.
     */
    private int sheetId;
    private String videoPath;
    private String[] openedImages;

    private VideoControlView videoPlayer;
    private AnswerPanel answerPanel;

    public PanelContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        openFlags = PanelHelper.FLAG_NONE;
        sheetId = -1;
        // Android saves state only for views with an id, so both calls are needed for
        // onSaveInstanceState to take effect.
        super.setSaveEnabled(true);
        super.setId(R.id.panel_container);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Subscribed for the attached lifetime; undone in onDetachedFromWindow.
        EventBus.register(this);
    }

    @Subscribe
    public void onCloseImage(VideoArgs.VideoEmpty args) {
        openedImages = null;
        // Masks off only the image bit. Example: FLAG_IMAGE | FLAG_SHEET = 17, and 17 &
        // CLEAR_IMAGE = 16.
        openFlags &= PanelHelper.CLEAR_IMAGE;
        if (openFlags == PanelHelper.FLAG_NONE) {
            // nothing else is open, hide the container
            PanelHelper.hideView(this, true, R.id.panel_image);

        } else {
            // other panels are still open, remove only this one
            PanelHelper.removeChildById(this, R.id.panel_image);
        }
    }

    //====================================================================================
    //--------------------------------------- Events Handlers ---------------------------------------
    //====================================================================================

    @Subscribe
    public void onCloseSheet(ViewerLayout.LayoutFlagH args) {
        // reset
        sheetId = -1;
        openFlags &= PanelHelper.CLEAR_SHEET;
        if (openFlags == PanelHelper.FLAG_NONE) {
            // nothing else is open, hide the container
            PanelHelper.hideView(this, true, R.id.panel_sheet);

        } else {
            // other panels are still open, remove only this one
            PanelHelper.removeChildById(this, R.id.panel_sheet);
        }
    }

    @Subscribe
    public void onCloseVideo(VideoArgs.VisibilityFlag args) {
        videoPath = null;
        openFlags &= PanelHelper.CLEAR_VIDEO;

        if (openFlags == PanelHelper.FLAG_NONE) {
            // nothing else is open, hide the container
            PanelHelper.hideView(this, true, R.id.panel_video);
            // After the last panel closes through the video close, a state saved earlier is not
            // applied on restore.
            PanelHelper.suppressRestore = true;
        } else {
            // other panels are still open, remove only this one
            PanelHelper.removeChildById(this, R.id.panel_video);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.unregister(this);
    }

    @Subscribe
    public void onLayoutInitialized(Overlays.HighlightOverlay args) {
        // These heights are static and shared by all containers. They stay 0 until this event
        // first arrives.
        minHeight = PanelHelper.getPanelWidth(getContext());
        maxHeight = PanelHelper.getPanelHeight(getContext());
    }

    @Subscribe
    public void onOpenImage(VideoArgs.StringList args) {
        // Only the first path is compared, and args.values must not be empty.
        if (openedImages != null && openedImages.length != 0 && openedImages[0].equals(args.values[0])) {
            // 同じページを開こうという場合、表示せず中断
            return; // abort
        }

        // Captured before the bit is set, so the open animation runs only when the container was
        // empty.
        int prevFlag = openFlags;
        openedImages = args.values;
        openFlags |= PanelHelper.FLAG_IMAGE;
        // Creating the panel replaces any earlier panel with the same id.
        answerPanel = new AnswerPanel(getContext(), this, R.id.panel_image);
        answerPanel.showImages(102, args.values);

        if (prevFlag == PanelHelper.FLAG_NONE) {
            // display animation.
            PanelHelper.show(this, args.flag);
        }
    }

    @Subscribe
    public void onOpenSheet(ViewerLayout.LayoutWidth args) {
        // 以前に開いたのと同じのページ番号の場合、中断
        if (sheetId == args.width) {
            return; // abort
        }

        int prevFlag = openFlags;
        // args.width carries the sheet id, which is passed on to loadAnswers.
        sheetId = args.width;
        openFlags |= PanelHelper.FLAG_SHEET;

        answerPanel = new AnswerPanel(getContext(), this, R.id.panel_sheet);
        answerPanel.loadAnswers(100, args.width);

        if (prevFlag == PanelHelper.FLAG_NONE) {
            // display animation.
            PanelHelper.show(this, args.fixed);
        }
    }

    @Subscribe
    public void onOpenVideo(VideoArgs.VideoMeta args) {
        if (videoPath != null && videoPath.equals(args.path)) {
            return;  //abort
        }
        final int prevFlags = openFlags;
        videoPath = args.path;
        openFlags |= PanelHelper.FLAG_VIDEO;

        if (videoPlayer != null) {
            // The outgoing player keeps its position before it is replaced.
            videoPlayer.savePositionIfShown();
        }

        videoPlayer = new VideoControlView(getContext(), this);
        videoPlayer.setVideo(args.type, args.path);
        videoPlayer.setSubtitles(args.frames);
        videoPlayer.setMustWatch(args.clipped);

        // A position of 0 starts the video fresh without restoring its play state.
        if (args.position > 0) {
            videoPlayer.restoreState(args.position, args.duration, args.playing);
        }

        // Video always opens without animation.
        if (prevFlags == PanelHelper.FLAG_NONE)
            PanelHelper.show(this, false);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only a PanelState is unwrapped, so super receives its own nested state.
        if (!PanelHelper.suppressRestore && state instanceof PanelState) {
            PanelState savedState = (PanelState) state;
            if (!PanelHelper.suppressRestore) {
                // restore panel state if necessary
                PanelHelper.restoreState(this, savedState);
            }
            state = savedState.getSuperState();
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // no need to save panel state if no opened
        if (openFlags != PanelHelper.FLAG_NONE && getChildCount() > 0) {
            // Saving re-arms restore and undoes the suppression set when the video closed.
            PanelHelper.suppressRestore = false;
            return new PanelState(superState, this, sheetId, openedImages, videoPlayer);
        }
        return superState;
    }

    @Subscribe
    public void onVideoScriptChanged(VideoArgs.FlagHolder args) {
        int scriptHeight = (int) getResources().getDimension(R.dimen.video_script_height);
        // The script height is added to minHeight, not to the current height. Example: minHeight
        // 600, script 200 and visible height 700 give 700.
        if (args.enabled) {
            // keep the panel within the screen height
            ViewUtils.setHeight(this, Math.min(ScreenUtils.getVisibleHeight(getContext()), minHeight + scriptHeight));
        } else {
            ViewUtils.setHeight(this, minHeight);
        }
    }
}
