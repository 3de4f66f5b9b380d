/*
 * Makes a text note that remembers a home rectangle (originX, originY, width, height) and reports
 * its moves over the event bus, keyed by pageNumber2 and answerId. Expanding animates the view
 * back to that origin, but first hides the keyboard and retries until the keyboard is gone. Moving
 * along y, starting or ending a collapse, deleting and adding entries each post a ViewerData
 * event. In the delete dialog, only the confirm button clears the text; every outcome, cancel
 * included, then posts a note event.
 */
package com.taldaro.viewer.media;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.squareup.otto.Subscribe;

import com.taldaro.device.ScreenUtils;
import com.taldaro.event.EventBus;
import com.taldaro.viewer.event.ViewerData;
import com.taldaro.viewer.event.ViewerFlags;

public class AnswerView extends TextNoteView implements View.OnClickListener {

    public static final int VIEW_TYPE = 3;
    public float originX;
    public float originY;
    public int width;
    public int height;
    public int pageNumber2;
    public int answerId;

    public AnswerView(Context context, long noteId, int pageNumber, int pointX, int pointY, int num) {
        super(context, VIEW_TYPE, noteId, pageNumber, pointX, pointY);
        this.pageNumber2 = pageNumber;
        this.answerId = num;
    }

    /**
     * Stores the rectangle that expand animates to and that onCollapseEnd reports; until it is
     * called all four fields are zero, so expand would move the view to 0,0.
     */
    public void setBounds(float x, float y, int w, int h) {
        originX = x;
        originY = y;
        width = w;
        height = h;
    }

    @Override
    protected void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(true);
        builder.setTitle(com.taldaro.viewer.res.R.string.deleteDialogTitle);
        builder.setMessage(com.taldaro.viewer.res.R.string.deleteDialogMessage);
        // Confirm clears the text before posting; the negative button and cancel only post, so the
        // text stays.
        builder.setPositiveButton(com.taldaro.viewer.res.R.string.confirm, (dialog, id) -> onPositiveClick(dialog, id));
        builder.setNegativeButton(com.taldaro.viewer.res.R.string.cancel, (dialog, id) -> onDeleteConfirmed(dialog, id));
        builder.setOnCancelListener(dialog -> onDialogCancel(dialog));
        builder.show();
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        clearText();
        postNoteEvent();
    }

    private void onDialogCancel(DialogInterface dialog) {
        postNoteEvent();
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        postNoteEvent();
    }

    @Override
    public void expand() {
        int displayRect = ScreenUtils.getVisibleHeight(getContext());
        int realHeight = ScreenUtils.getScreenHeight(getContext());
        // Wait for the keyboard to hide before expanding
        if (Math.abs(realHeight - displayRect) > 30) {
            hideKeyboard();
            postDelayed(this::expandDelayed, 120L);
            return;
        }
        super.expand();
        // The move to the stored origin starts only after super.expand has run, using an
        // accelerating 280 ms animation.
        animate().x(originX).y(originY).setInterpolator(new AccelerateInterpolator()).setDuration(280L);
    }

    private void expandDelayed() {
        expand();
    }

    @Override
    public int getColor() {
        return 1000;
    }

    @Override
    public int getAnswerId() {
        return answerId;
    }

    @Override
    public void deleteNote() {
        super.deleteNote();
        // After the base deletion, posts the page and answer id alone, then again with the view's
        // current x and y.
        EventBus.post(new ViewerData.Offset(pageNumber2, answerId));
        EventBus.post(new ViewerData.Point2(pageNumber2, answerId, this.getX(), this.getY()));
    }

    @Override
    public void addNoteEntry(String filename, int type, float x, float y, int newItem) {
        super.addNoteEntry(filename, type, x, y, newItem);
        EventBus.post(new ViewerData.Size(pageNumber2, answerId));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    @Subscribe
    public void onPageChanged(ViewerFlags.IntPair data) {
        // On a page change, a collapsed answer is expanded; an expanded one is left alone.
        if (isCollapsed()) {
            expand();
        }
    }

    @Override
    public void setY(float y) {
        super.setY(y);
        // Each call reports the view's centre; with x 100 and width 200 it posts x 200, and
        // width/2 uses integer division.
        EventBus.post(new ViewerData.Bounds(pageNumber2, answerId, getX() + getWidth() / 2, getY() + getHeight() / 2));
    }

    @Override
    public void onCollapseEnd() {
        super.onCollapseEnd();
        // Reports the centre of the stored home rectangle, not of the current position; width 101
        // adds 50 because of integer division.
        EventBus.post(new ViewerData.Region2(pageNumber2, answerId, originX + width / 2, originY + height / 2));
    }

    @Override
    public void onCollapseStart() {
        EventBus.post(new ViewerData.Point2(pageNumber2, answerId, getX(), getY()));
    }

    @Override
    @SuppressLint("InflateParams")
    public void onExpandStart() {
        // Old children are removed so repeated expands do not stack layouts; inflating with a null
        // root adds answer_view without parent layout params.
        removeAllViews();
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        addView(inflater.inflate(com.taldaro.viewer.res.R.layout.answer_view, null));
    }
}
