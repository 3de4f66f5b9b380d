/*
 * NoteTagView whose sticky-note button posts Timings.Done on the event bus and then hides the
 * panel with animation; the click listener is attached once inflation has finished.
 */
package com.taldaro.viewer.view;

import android.content.Context;
import android.util.AttributeSet;

import com.taldaro.event.EventBus;
import com.taldaro.event.Timings;
import com.taldaro.viewer.res.R;

/**
 * The note panel of the tool bar: puts a new sticky note on the page shown.
 */
public class BookNoteTag extends NoteTagView {

    public BookNoteTag(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        findViewById(R.id.note_tag_sticky).setOnClickListener(v -> {
            EventBus.post(new Timings.Done());
            hide(true);
        });
    }
}
