/*
 * Base for the page controllers driven by BookContainer, holding three pieces of layout state the
 * container reads and writes: sunk (a panel has pushed the page down), busy (a sheet has shrunk
 * it) and offset (the last sheet height change). Subclasses supply page loading, clearing, search,
 * scrolling, zoom and bitmap delivery, plus the bus handlers; onPause, onResume and getView have
 * empty defaults.
 */
package com.taldaro.viewer.main;

import android.graphics.Bitmap;
import android.view.View;

import com.squareup.otto.Subscribe;

import com.taldaro.event.ViewEvents;
import com.taldaro.viewer.answer.ExerciseMarker;
import com.taldaro.viewer.event.VideoArgs;

import java.util.ArrayList;

public abstract class BookPager {
    private boolean sunk = false;
    private boolean busy = false;
    private int offset = 0;

    public int getOffset() {
        return offset;
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean isSunk() {
        return sunk;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void setSunk(boolean sunk) {
        this.sunk = sunk;
    }

    public View getView() {
        // Returns null unless a subclass overrides it.
        return null;
    }

    public abstract void clearPages();

    @Subscribe
    public abstract void onDrawingCompleted(ViewEvents.ViewAttached view);

    @Subscribe
    public abstract void onDrawingLoad(ViewEvents.ViewDetached view);

    @Subscribe
    public abstract void onDrawingStart(ViewEvents.ViewShown view);

    @Subscribe
    public abstract void onPageJump(VideoArgs.VideoPosition videoLoader);

    public abstract void prepare();

    public abstract void release();

    public abstract void scrollTo(int offset);

    public abstract ArrayList<ExerciseMarker> search(String word);

    public abstract void setBitmap(int answerIndex, Bitmap bitmap);

    public abstract void zoomAt(float x, float y);
}
