/*
 * Audio note view that can be dragged through PositionDragHandler, with input paused for the
 * length of a drag. Expanding inflates the recording layout, wires its delete and expand buttons,
 * and sets the buttons from whether the note's path holds files. onExpandEnd saves the note at the
 * drag position if files exist, otherwise deletes it, then animates back to that position. Bus
 * subscriptions stop the timer or playback and reset or refresh the buttons as recording events
 * arrive.
 */
package com.taldaro.viewer.media;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.squareup.otto.Subscribe;

import com.taldaro.util.file.DirectoryUtils;
import com.taldaro.util.ui.AnimationUtil;
import com.taldaro.viewer.event.ViewerConstants;

public class RecordingItemView extends AudioNoteView implements View.OnClickListener {

    private PositionDragHandler dragHandler;

    public RecordingItemView(Context context, long noteId, int pageNumber, int pointX, int pointY) {
        super(context, noteId, pageNumber);

        // The collapsed size comes from dimension resources and is handed to setOriginalSize.
        final int collapsedWidth = (int) (context.getResources().getDimension(com.taldaro.viewer.res.R.dimen.recordingWidth));
        final int collapsedHeight = (int) (context.getResources().getDimension(com.taldaro.viewer.res.R.dimen.recordingHeight));

        // The handler becomes this view's touch listener and places it at pointX, pointY, clamped
        // at 0. pageNumber is passed as the type compared with the aligned page.
        dragHandler = new PositionDragHandler(context, this, pageNumber, noteId, pointX, pointY);
        dragHandler.setCallback(new PositionDragHandler.DragCallback() {
            @Override
            public void onDragEnded() {
                resumeInput();
            }

            @Override
            public void onDragStarted() {
                pauseInput();
            }
        });

        setBackgroundResource(com.taldaro.viewer.res.R.drawable.recording_background);
        setOriginalSize(collapsedWidth, collapsedHeight);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The delete button stops the timer and asks for confirmation, and the expand button
        // expands. Any other click, such as on the view itself, collapses only when the view is
        // expanded.
        int resId = v.getId();
        if (resId == com.taldaro.viewer.res.R.id.deleteButton) {
            stopTimerPlayer();
            showDeleteDialog();
        } else if (resId == com.taldaro.viewer.res.R.id.expandButton) {
            expand();
        } else if (isExpanded()) {
            collapse();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // When the view is detached while collapsed, the note is added again at the last drag
        // position.
        if (isCollapsed()) {
            addNoteAt(dragHandler.getPositionX(), dragHandler.getPositionY());
        }
    }

    @Subscribe
    public void onPrepareRecording(ViewerConstants.OrderHolder data) {
        if (700 == data.order) {
            stopTimerPlayer();
        }
    }

    @Subscribe
    public void onStartRecording(ViewerConstants.IndexHolder data) {
        // Buttons are reset only for index 701, but playback is stopped on every such event.
        if (701 == data.index) {
            resetButtons();
        }

        stopPlayback();
    }

    @Subscribe
    public void onStopRecording(ViewerConstants.IndexedName data) {
        // Only the recording whose name matches this view's path refreshes its buttons.
        if (data.index == 701 && TextUtils.equals(getPath(), data.name)) {
            refreshButtons();
        }
    }

    @Override
    public void onExpandEnd() {
        releaseControls();

        // An empty recording directory deletes the note instead of saving it.
        if (DirectoryUtils.hasFiles(getPath())) {
            addNoteAt(dragHandler.getPositionX(), dragHandler.getPositionY());
        } else {
            deleteNote();
        }

        removeAllViews();
        int duration = 120;
        // Both axes animate for 120 ms from the current spot to the position the handler last
        // stored.
        AnimationUtil.animateProperty(this, "x", duration, getX(), dragHandler.getPositionX());
        AnimationUtil.animateProperty(this, "y", duration, getY(), dragHandler.getPositionY());
    }

    @Override
    public void onExpandStart() {
        removeAllViews();
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // The layout is inflated into this view, so the lookups search this view's children; the
        // null checks skip a button the layout does not contain.
        final View internals = inflater.inflate(com.taldaro.viewer.res.R.layout.recording_view, this);

        if (internals.findViewById(com.taldaro.viewer.res.R.id.deleteButton) != null) {
            internals.findViewById(com.taldaro.viewer.res.R.id.deleteButton).setOnClickListener(this);
        }

        if (internals.findViewById(com.taldaro.viewer.res.R.id.expandButton) != null) {
            internals.findViewById(com.taldaro.viewer.res.R.id.expandButton).setOnClickListener(this);
        }

        initControls(internals);

        boolean hasFiles = DirectoryUtils.hasFiles(getPath());
        if (hasFiles) {
            refreshButtons();
        } else {
            resetButtons();
        }
    }

    /**
     * Nothing happens at the start or end of a collapse.
     */
    @Override
    public void onCollapseEnd() {
    }

    @Override
    public void onCollapseStart() {
    }
}
