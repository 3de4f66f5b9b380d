/*
 * A draggable audio note. Closed, it is a small tile whose background shows whether a recording
 * exists, and a spinner marks a pending remote delete. Opening inflates recording_note and wires
 * its delete, stop, expand and record buttons to onClick. Recording goes through
 * AudioSync.uploadAudio, and onRecordChoice turns the result code into a synced recording or a
 * retry dialog. While open, bus events stop the player, switch the button sets, or delete the note
 * by id. Closing or detaching saves the note when a file exists or a recording was made; closing
 * deletes it when neither holds.
 */
package com.taldaro.viewer.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.otto.Subscribe;

import com.taldaro.database.NoteDao;
import com.taldaro.device.NetworkUtils;
import com.taldaro.event.EventBus;
import com.taldaro.event.Timings;
import com.taldaro.sync.AudioSync;
import com.taldaro.sync.Dialogs;
import com.taldaro.util.ui.AnimationUtil;
import com.taldaro.util.file.DirectoryUtils;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.event.ViewerConstants;
import com.taldaro.viewer.res.R;

/**
 * Handles clicks both on the closed tile and on the inflated buttons, and gets drag callbacks from
 * its position helper.
 */
public class RecordingNoteView extends AudioNoteView implements View.OnClickListener,
        PositionDragHandler.DragCallback {
    /**
     * Holds the note's resting position; saves use its X/Y, and the tile animates back there after
     * closing.
     */
    private PositionDragHandler sizeHelper;
    /**
     * Set from the constructor argument, and later by a result code of 1 from the upload;
     * onRecordingRemoved clears it.
     */
    private boolean recorded = false;
    /**
     * Null unless showSpinner built one; removeSpinner resets it to null.
     */
    private ImageView spinner;

    public RecordingNoteView(Context context, long noteId, int page, int x, int y, boolean noteReady) {
        super(context, noteId, page);

        // These audio dimensions, not the shared base size, become the open size and aspect ratio
        // through setOriginalSize below.
        int noteWidth = (int)context.getResources().getDimension(R.dimen.audio_note_width);
        int noteHeight = (int)context.getResources().getDimension(R.dimen.audio_note_height);

        recorded = noteReady;
        sizeHelper = new PositionDragHandler(context, this, page, noteId, x, y);
        sizeHelper.setCallback(this);
        // The recorded and unrecorded backgrounds mark the two states. resetBackground and
        // setHighlightBackground switch between the same two.
        setBackgroundResource(recorded ? R.drawable.note_recorded_background
                : R.drawable.note_unrecorded_background);
        setOriginalSize(noteWidth, noteHeight);
        setOnClickListener(this);

        // A note still waiting for remote deletion starts with the spinner shown and the pending-delete
        // background.
        if( AudioSync.isPendingDelete(noteId) ){
            // Passing true attaches the spinner right away and switches to the pending-delete
            // background.
            showSpinner(true);
        }
    }

    private void showMessage(int stringId){
        // A plain message with no listener, so nothing runs after it is dismissed.
        Dialogs.showMessage(getContext(), stringId, null);
    }

    /**
     * Used only for recorded notes while online; confirming runs onDeleteConfirmed2.
     */
    private void showDeleteConfirm(){
        Dialogs.showRetry(getContext(),
                (dialog, which) -> onDeleteConfirmed2(dialog, which));
    }

    private void saveNote() {
        // Inserts only a note with no row yet, and only when it was recorded or its file exists;
        // recorded becomes the stored synced flag, so a local file without an upload is saved with
        // false.
        if( !isSaved() && (recorded || DirectoryUtils.exists(getPath())) ){
            addNoteItem(getPath(), recorded, sizeHelper.getPositionX(), sizeHelper.getPositionY());
        }
    }

    private void onDeleteConfirmed2(DialogInterface dialog, int which) {
        // The local delete runs first (row, bus, controls, view, file), then the remote delete is
        // requested with no callback.
        deleteNote();
        dialog.dismiss();
        AudioSync.deleteAudioWithCallback(getContext(), BookConfig.bookId, getNoteId(), null);
    }

    private void onRecordConfirmed(DialogInterface dialog, int which){
        startRecording();
    }

    private void onRecordingRemoved(DialogInterface dialog, int which) {
        // Local state is reset and false is persisted before the remote delete, so the tile shows
        // as unrecorded whatever the remote outcome.
        recorded = false;
        removeSpinner();
        saveFlag(false);
        setBackgroundResource(R.drawable.note_unrecorded_background);
        AudioSync.deleteAudio(getContext(), BookConfig.bookId, getNoteId());
    }

    private void confirmRemoveRecording(DialogInterface dialog, int which){
        // Second step of the removal chain started from the tile click: confirm, then choice, then
        // onRecordingRemoved.
        Dialogs.showChoice(getContext(),
                (dialog1, which1) -> onRecordingRemoved(dialog1, which1));
    }

    private void onRecordPermission(DialogInterface dialog, int which) {
        // Retry path from the info dialog; without a network only a message is shown.
        if( NetworkUtils.isNetworkAvailable(getContext()) ){
            startRecording();
        } else {
            showMessage(R.string.note_network_required_record);
        }
    }

    private void onRecordChoice(int result) {
        // Codes -2 and -1 post a Delay event and offer a retry dialog; code 1 marks the note
        // recorded, persists the synced flag, and posts Timeout; any other code changes nothing.
        if( result==-2 || result==-1 ){
            // The upload did not succeed; let the user try again.
            EventBus.post(new Timings.Delay(getNoteId()));
            Dialogs.showInfo(getContext(),
                    (dialog, which) -> onRecordPermission(dialog, which));
        } else if( result==1 ){
            recorded = true;
            saveFlag(true);
            EventBus.post(new Timings.Timeout(getNoteId()));
        }
    }

    private ImageView getSpinner(){
        // Builds a new, unattached ImageView on each call, placed with 2 px top and 4 px left
        // margins.
        FrameLayout.LayoutParams np = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        np.topMargin = 2;
        np.leftMargin = 4;

        ImageView lv = new ImageView(getContext());
        lv.setImageResource(R.drawable.note_spinner);
        lv.setLayoutParams(np);

        return lv;
    }

    private void removeSpinner(){
        // Clearing the animation before removal stops the rotation; nulling the field makes later
        // spinner checks skip it.
        if( spinner != null ){
            spinner.clearAnimation();
            removeView(spinner);
            spinner = null;
        }
    }

    @SuppressLint("ResourceType")
    private void playSpinnerAnimation(){
        // Restarts the rotation from the beginning; called when a drag ends.
        if( spinner != null ){
            spinner.clearAnimation();

            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.loading_rotate);
            spinner.startAnimation(anim);
        }
    }

    private void startRecording(){
        // The limit counts both stored audio notes of this book and uploads still pending.
        int pending = AudioSync.getPendingCount();
        int noteCount = NoteDao.getInstance(getContext()).countNotes(BookConfig.bookId,
                AudioNoteView.AUDIO_TYPE);

        // At most 50 recordings, counting the pending ones.
        if( 50 > noteCount + pending ){
            // An open note is closed before the upload begins.
            if( isCollapsed() ){
                expand();
            }
            AudioSync.uploadAudio(getContext(), BookConfig.bookId, getPath(), getNoteId(),
                    (result) -> onRecordChoice(result));

            // Posted right after the upload is requested; the upload callback later posts Timeout
            // or Delay.
            EventBus.post(new Timings.Deadline(getNoteId()));
        } else {
            Dialogs.showMessageOnly(getContext(), null);
        }
    }

    /**
     * Example: after disableRecording, isRecordEnabled is false, so stop is gone and expand,
     * divider and record are visible.
     */
    @Override
    protected void refreshButtons() {
        // The stop button shows only while recording is enabled; expand, divider and record show only when it is not.
        super.refreshButtons();

        // Re-enabled here because resetButtons disables it.
        findViewById(R.id.recording_note_stop).setEnabled(true);
        findViewById(R.id.recording_note_stop).setVisibility(isRecordEnabled() ?
                View.VISIBLE : View.GONE);

        findViewById(R.id.recording_note_expand).setVisibility(isRecordEnabled() ?
                View.GONE : View.VISIBLE);
        findViewById(R.id.recording_note_divider).setVisibility(isRecordEnabled() ?
                View.GONE : View.VISIBLE);
        findViewById(R.id.recording_note_record).setVisibility(isRecordEnabled() ?
                View.GONE : View.VISIBLE);
    }

    /**
     * Runs after the base has shown the record holder and taken its path.
     */
    @Override
    protected void resetButtons() {
        super.resetButtons();

        // Recording mode: the stop button stays visible but disabled, and the other three are hidden.
        findViewById(R.id.recording_note_stop).setEnabled(false);
        findViewById(R.id.recording_note_stop).setVisibility(View.VISIBLE);
        findViewById(R.id.recording_note_expand).setVisibility(View.GONE);
        findViewById(R.id.recording_note_divider).setVisibility(View.GONE);
        findViewById(R.id.recording_note_record).setVisibility(View.GONE);
    }

    @Override
    public void onDragStarted() { }

    @Override
    public void onDragEnded() {
        // Restarts the spinner's rotation after a drag.
        playSpinnerAnimation();
    }

    @Override
    public void onCollapseStart() { }

    /**
     * Removes any spinner and shows the unrecorded background.
     */
    public void resetBackground() {
        removeSpinner();
        setBackgroundResource(R.drawable.note_unrecorded_background);
    }

    /**
     * Removes any spinner and shows the recorded background.
     */
    public void setHighlightBackground() {
        removeSpinner();
        setBackgroundResource(R.drawable.note_recorded_background);
    }

    @SuppressLint("ResourceType")
    public void showSpinner(boolean show){
        // Replaces the spinner field on every call; with show false it is kept but not attached
        // until onExpandEnd adds it, and the pending-delete background is set either way.
        spinner = getSpinner();
        spinner.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.loading_rotate));
        if( show ){
            addView(spinner);
        }

        setBackgroundResource(R.drawable.note_pending_delete_background);
    }

    @Override
    public void onClick(View v) {
        // Button ids are checked first; any other id, including the tile itself, reaches the final
        // branch.
        int viewId = v.getId();

        if( viewId==R.id.recording_note_delete ){
            // Any running recorder is stopped before a delete dialog opens.
            stopTimerPlayer();

            // A recorded note needs the network because its delete also goes to the server; an
            // unrecorded one uses the base delete dialog.
            if( recorded ){
                if( NetworkUtils.isNetworkAvailable(getContext()) ){
                    showDeleteConfirm();
                } else {
                    showMessage(R.string.note_network_required_delete_record);
                }
            } else {
                showDeleteDialog();
            }
        } else if( viewId==R.id.recording_note_record ){
            if( NetworkUtils.isNetworkAvailable(getContext()) ) {
                // Confirming runs startRecording, which checks the recording limit.
                Dialogs.showConfirmReversed(getContext(),
                        (dialog, which) -> onRecordConfirmed(dialog, which));
            } else {
                showMessage(R.string.note_network_required_record);
            }
        } else if( viewId==R.id.recording_note_stop ){
            // The stop button always disables recording and switches to the player buttons, even
            // when nothing was recording.
            if( isRecordingActive() ){
                stopTimerPlayer();
            }
            disableRecording();
            refreshButtons();
        } else if( viewId==R.id.recording_note_expand ){
            expand();
        } else {
            // A tile click acts only on a closed note: pending deletes ask to remove the
            // recording, and others open.
            if( isExpanded() ){
                if( AudioSync.isPendingDelete(getNoteId()) ){
                    Dialogs.showConfirm(getContext(),
                            (dialog, which) -> confirmRemoveRecording(dialog, which));
                } else {
                    collapse();
                }
            }
        }
    }

    @Subscribe
    public void onDeleteRecording(Timings.Mark msg){
        // The message's millis field is compared with the note id, so only the matching note
        // deletes itself.
        if( msg!=null && msg.millis==getNoteId() ){
            deleteNote();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A note detached while open is saved with the same rules as on close.
        if( isCollapsed() ){
            saveNote();
        }
    }

    @Subscribe
    public void onPrepareRecording(ViewerConstants.OrderHolder msg){
        // Only order 700 stops the recorder; other orders are ignored.
        if( msg.order==700 ){
            stopTimerPlayer();
        }
    }

    @Subscribe
    public void onStartRecording(ViewerConstants.IndexHolder msg){
        // Index 701 switches to the record buttons, and playback stops for every index.
        if( msg.index==701 ){
            resetButtons();
        }
        stopPlayback();
    }

    @Subscribe
    public void onStopRecording(ViewerConstants.IndexedName msg){
        if( msg.index==701 ){
            // Only the note whose path equals the message name switches to the player buttons;
            // TextUtils.equals also treats two nulls as equal.
            if( TextUtils.equals(getPath(), msg.name) ){
                refreshButtons();
            }
        }
    }

    @Override
    public void onCollapseEnd() {
        // Runs when the open animation ends; dragging stays off while the note is open.
        if( sizeHelper!=null ){
            sizeHelper.disableTouch();
        }
    }

    @Override
    public void onExpandStart() {
        // removeAllViews also detaches the spinner, but the field keeps it so onExpandEnd can add
        // it back.
        if( spinner != null ){
            spinner.clearAnimation();
        }
        removeAllViews();
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.recording_note, this);

        contentView.findViewById(R.id.recording_note_delete).setOnClickListener(this);
        contentView.findViewById(R.id.recording_note_stop).setOnClickListener(this);
        contentView.findViewById(R.id.recording_note_expand).setOnClickListener(this);
        contentView.findViewById(R.id.recording_note_record).setOnClickListener(this);

        // Recording is allowed only for a note with no recording and no pending remote delete.
        contentView.findViewById(R.id.recording_note_record).setEnabled(!recorded
                && !AudioSync.isPendingDelete(getNoteId()));

        initControls(contentView);
        // An existing recording or file shows the player; otherwise the record buttons are shown
        // and the recorder's path is adopted.
        if( recorded || DirectoryUtils.exists(getPath()) ){
            disableRecording();
            refreshButtons();
        } else {
            resetButtons();
        }
    }

    @Override
    public void onExpandEnd() {
        // Runs when the close animation ends: controls are released and the inflated layout is
        // dropped.
        releaseControls();
        removeAllViews();

        if( spinner!=null ){
            addView(spinner);
        }

        if( sizeHelper!=null ){
            sizeHelper.enableTouch();
        }

        // An existing file saves the note; with no file and no recording the note is deleted; a
        // recorded note without a local file is left as it is.
        if( DirectoryUtils.exists(getPath()) ){
            saveNote();
        } else if( !recorded ){
            deleteNote();
        }

        // The open animation may have moved the view to keep it on the page, so X and Y animate
        // back to the helper's position over 120 ms.
        AnimationUtil.animateProperty(this, "x", 120, getX(),
                sizeHelper.getPositionX());
        AnimationUtil.animateProperty(this, "y", 120, getY(),
                sizeHelper.getPositionY());
    }
}
