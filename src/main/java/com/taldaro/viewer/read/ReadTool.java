/*
 * Hosts the read-aloud tool button, the ReadPanel and a minimized progress view, and moves them
 * between integer states through set(): 3 shows the panel, 4 minimizes it, 1 or 2 hide it, and 5
 * slides the minimized view out. Each transition animates over ANIM_DURATION_MS and then changes
 * visibility or starts audio in a delayed callback, so views are not hidden mid-slide.
 * layoutPositions must run after the children are measured, since the target coordinates come from
 * their sizes.
 */
package com.taldaro.viewer.read;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.taldaro.device.ScreenUtils;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.R;

public class ReadTool extends FrameLayout {
    public static final int ANIM_DURATION_MS = 320;

    private View minimizedView;
    private View toolView;
    private ReadPanel readPanel;
    private float toolShownY;
    private float toolHiddenY;
    private float minimizedLeftX;
    private float minimizedRightX;
    private float panelShownY;
    private float panelHiddenY;
    private boolean showing;
    private int state = 1;
    private int currentPage = 0;

    public ReadTool(Context context, AttributeSet attrs) {
        super(context, attrs);
        showing = false;
    }

    /**
     * Disabling reading on the panel first stops jumpToPage from queuing page starts while the
     * panel is hidden.
     */
    private void hideTool() {
        showing = false;
        readPanel.setReadEnabled(false);
        toolView.animate()
                .y(toolHiddenY)
                .rotation(0.0F)
                .setDuration(ANIM_DURATION_MS);
        readPanel.animate()
                .y(panelHiddenY)
                .setDuration(ANIM_DURATION_MS);
        readPanel.pauseAudio();
        postDelayed(
                () -> hideViews(),
                ANIM_DURATION_MS
        );
    }

    private boolean isStateMinimized() {
        return state == 4;
    }

    private boolean isStateShown() {
        return state == 3;
    }

    private void hideViews() {
        toolView.setVisibility(GONE);
        readPanel.setVisibility(GONE);
    }

    private void minimizeViews() {
        toolView.setVisibility(GONE);
        readPanel.setVisibility(GONE);
        minimizedView.setVisibility(VISIBLE);
        if (BookConfig.isBlindMode) {
            minimizedView.animate()
                    .x(minimizedRightX)
                    .setDuration(ANIM_DURATION_MS);
        }
    }

    private void hideMinimized() {
        minimizedView.setVisibility(GONE);
    }

    /**
     * Runs after the show animation and acts only if the panel is still showing: a paused track
     * (300) resumes, a stopped one (100) restarts the current page, and a playing one is left
     * alone.
     */
    private void resumeAudioIfShown() {
        minimizedView.setVisibility(GONE);
        if (showing) {
            switch (readPanel.getAudioStatus()) {
                case 300:
                    readPanel.resumeAudio();
                    break;
                case 100:
                    readPanel.startPageAudio(currentPage);
                    break;
            }
        }
    }

    /**
     * The tool button slides only in non-blind mode; either way the panel slides down, and the
     * minimized view takes over once the animation ends.
     */
    private void hideToolPanel() {
        if (!BookConfig.isBlindMode) {
            toolView.animate()
                    .y(toolHiddenY)
                    .rotation(0F)
                    .setDuration(ANIM_DURATION_MS);
        }
        readPanel.animate()
                .y(panelHiddenY)
                .setDuration(ANIM_DURATION_MS);
        postDelayed(
                () -> minimizeViews(),
                ANIM_DURATION_MS
        );
    }

    private void slideMinimizedOut() {
        minimizedView.animate()
                .x(minimizedLeftX)
                .setDuration(ANIM_DURATION_MS);
        minimizedView.postDelayed(
                () -> hideMinimized(),
                ANIM_DURATION_MS
        );
    }

    private void showMinimized() {
        minimizedView.setVisibility(VISIBLE);
        if (BookConfig.isBlindMode) {
            minimizedView.animate()
                    .x(minimizedRightX)
                    .setDuration(ANIM_DURATION_MS);
        }
    }

    private void showTool() {
        showing = true;
        readPanel.setReadEnabled(true);
        // The tool button appears, with a full turn, only outside blind mode and on screens that
        // are not of normal size.
        if (!BookConfig.isBlindMode && !ScreenUtils.isNormalScreenSize(getContext())) {
            minimizedView.setVisibility(GONE);
            toolView.setVisibility(VISIBLE);
            toolView.animate()
                    .y(toolShownY)
                    .rotation(360F)
                    .setDuration(ANIM_DURATION_MS);
        }
        readPanel.setVisibility(VISIBLE);
        readPanel.animate()
                .y(panelShownY)
                .setDuration(ANIM_DURATION_MS);
        // When coming from the minimized state, the minimized view slides back to its left
        // position.
        if (state == 4) {
            minimizedView.animate()
                    .x(minimizedLeftX)
                    .setDuration(ANIM_DURATION_MS);
        }
        postDelayed(
                () -> resumeAudioIfShown(),
                ANIM_DURATION_MS
        );
    }

    private boolean isStateFive() {
        return state == 5;
    }

    public void layoutPositions(int left, int top, int right, int bottom) {
        toolShownY = bottom
                - getResources().getDimension(R.dimen.readToolMargin)
                - toolView.getHeight();
        toolHiddenY = toolShownY;
        minimizedLeftX = left + getResources().getDimension(R.dimen.readToolMargin);
        minimizedRightX = left + toolView.getWidth();
        panelShownY = bottom
                - getResources().getDimension(R.dimen.readPanelMargin)
                - readPanel.getHeight();
        panelHiddenY = bottom + readPanel.getHeight() * 1.2F;
        // With bottom 1000, margin 16, tool height 80 and panel height 200, toolShownY becomes 904
        // - 200 + 12 = 716, while toolHiddenY stays at 904 and panelHiddenY is 1240, fully below
        // the bottom.
        toolShownY = toolShownY - readPanel.getHeight() + 12.0F;
        // In blind mode the right position works out to left + readToolMargin, and the left one
        // sits one tool width further left.
        if (BookConfig.isBlindMode) {
            minimizedLeftX -= (float) toolView.getWidth();
            minimizedRightX -= (float) toolView.getWidth();
            minimizedRightX += getResources().getDimension(R.dimen.readToolMargin);
            minimizedView.setX(isStateMinimized() ? minimizedRightX : minimizedLeftX);
        }
        // On normal-size screens the panel sits flush with the bottom instead of above a margin.
        if (ScreenUtils.isNormalScreenSize(getContext())) {
            panelShownY = bottom - readPanel.getHeight();
        }
        toolView.setY(isStateShown() ? toolShownY : toolHiddenY);
        readPanel.setY(isStateShown() ? panelShownY : panelHiddenY);
    }

    /**
     * Repeated calls with the same page do not restart the panel's page audio.
     */
    public void setPage(int page) {
        if (currentPage != page) {
            readPanel.jumpToPage(page);
        }
        currentPage = page;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        toolView = findViewById(R.id.vReadTool);
        minimizedView = findViewById(R.id.vReadMinimized);
        readPanel = findViewById(R.id.readPanel);
        readPanel.setMinimizedProgress(findViewById(R.id.pwMinimizedProgress));
    }

    public void set(int newState) {
        switch (newState) {
            case 4:
                hideToolPanel();
                state = newState;
                break;
            case 1:
            case 2:
                // A hide request while the state is 5 brings the minimized view back and lands in
                // state 4 rather than hiding.
                if (isStateFive()) {
                    showMinimized();
                    state = 4;
                } else {
                    hideTool();
                    state = newState;
                }
                break;
            case 3:
                showTool();
                state = newState;
                break;
            case 5:
                // Ignored unless the panel is showing, so the state stays unchanged.
                if (showing) {
                    slideMinimizedOut();
                    state = newState;
                }
                break;
            default:
                state = newState;
        }
    }
}
