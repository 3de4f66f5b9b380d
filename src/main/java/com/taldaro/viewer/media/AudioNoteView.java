/*
 * Base for audio notes that keeps one file path and two control holders built by initControls from
 * an inflated control view. resetButtons shows the record holder and takes its path, and
 * refreshButtons shows the player holder for that path. The note listens on the event bus only
 * while it is open: collapse registers it, and expand or deleteNote unregisters it.
 */
package com.taldaro.viewer.media;

import android.content.Context;
import android.view.View;

import com.taldaro.event.EventBus;
import com.taldaro.util.file.DirectoryUtils;
import com.taldaro.viewer.res.R;

import java.io.File;

public abstract class AudioNoteView extends NoteBaseView {
    /**
     * Passed to the base class as this note's type; recording notes also use it to count audio
     * notes in the database.
     */
    public static final int AUDIO_TYPE = 2;
    private TimerPlayerHolder recordControls;
    private AudioPlayerHolder playerControls;
    private String path;
    /**
     * Starts true; disableRecording clears it and nothing here sets it back.
     */
    private boolean ready = true;
    private boolean canRecord;
    private boolean paused = false;

    public AudioNoteView(Context context, long noteId, int page) {
        super(context, noteId, AUDIO_TYPE, page);
        // Fixed per build from a resource; isRecordEnabled needs both this and ready.
        canRecord = context.getResources().getBoolean(R.bool.can_record);
    }

    @Override
    public void collapse() {
        super.collapse();
        // Registered only after the base has started the open animation, so subscribers act only
        // on open notes.
        EventBus.register(this);
    }

    protected void disableRecording(){
        if( recordControls!=null ){
            recordControls.setAutoPlay(false);
        }
        ready = false;
    }

    protected boolean isRecordEnabled(){
        return canRecord && ready;
    }

    protected void initControls(View controlView){
        recordControls = new TimerPlayerHolder(controlView);
        // The recorder gets the current path (possibly null) and the page number before any button
        // state is chosen.
        recordControls.setResource(path, getPageNumber());
        playerControls = new AudioPlayerHolder(controlView);
    }

    public void addNoteAt(float x, float y){
        // A note row is written only when a file exists on disk and no row exists yet, so repeated
        // calls insert at most once.
        if( path!=null && new File(path).exists() ){
            if( !isSaved() ){
                addNoteFile(path, x, y);
            }
        }
    }

    protected boolean isRecordingActive(){
        return recordControls != null ? recordControls.isPlaying() : false;
    }

    protected void releaseControls() {
        if( playerControls!=null ){
            playerControls.refresh();
            playerControls.hide();
        }

        if( recordControls!=null ){
            recordControls.refresh();
            recordControls.hide();
        }
    }

    protected void refreshButtons(){
        if( playerControls==null || recordControls==null ){
            return;
        }

        recordControls.hide();
        playerControls.show();

        playerControls.setResourceId(getNoteId());
        playerControls.setPath(path);
        playerControls.refreshView();
    }

    protected void resetButtons(){
        if( playerControls==null || recordControls==null ){
            return;
        }

        playerControls.hide();
        recordControls.show();

        // After setResource, path takes whatever path the record holder reports, so later
        // existence checks, saves and deletes use the recorder's file.
        recordControls.setResource(path, getPageNumber());
        path = recordControls.getPath();
    }

    protected void pauseInput(){
        paused = true;
    }

    protected void resumeInput(){
        paused = false;
    }

    protected void stopPlayback(){
        if( playerControls!=null ){
            if( playerControls.isPlaying() ){
                playerControls.stopPlayback();
            }
        }
    }

    protected void stopTimerPlayer(){
        if( recordControls!=null && recordControls.isPlaying() ){
            recordControls.stopPlayer();
        }
    }

    @Override
    public void expand() {
        super.expand();
        EventBus.unregister(this);
    }

    protected String getPath(){
        return path;
    }

    @Override
    public void deleteNote() {
        // The base removes the database row first; the note then stops listening, drops its
        // controls, leaves its parent, and deletes the file last.
        super.deleteNote();
        EventBus.unregister(this);
        releaseControls();
        removeFromParent();
        DirectoryUtils.deleteFile(path);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // While input is paused, detaching keeps the control holders as they are.
        if( !paused ){
            releaseControls();
        }
    }

    public void setPath(String path){
        this.path = path;
    }
}
