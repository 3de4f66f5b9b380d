/*
 * ReadToMeView with two switches bound to its enabled and auto-turn flags. It also registers a
 * BitmapLoader listener that refreshes the page tags of each selected page while read-to-me is on.
 */
package com.taldaro.viewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.taldaro.viewer.cache.BitmapLoader;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.res.R;

/**
 * The read-to-me switches: read each page's audio when it shows, and turn the page when it ends.
 */
public class BookReadToMe extends ReadToMeView {

    public BookReadToMe(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registered on the BitmapLoader singleton once per view instance; the start and pause
        // callbacks do nothing.
        BitmapLoader.getInstance(context).addStateListener(new BitmapLoader.LoadStateListener() {
            @Override
            public void onPageSelected(int page) {
                // While the switch is off, selections are ignored, so tags are refreshed only for
                // pages selected while enabled.
                if (isEnabled()) refreshPageTags(PageCache.getInstance(getContext()), page);
            }

            @Override
            public void onPageStart(int page) {
            }

            @Override
            public void onPaused() {
            }
        });
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        CompoundButton read = findViewById(R.id.readtome_enable);
        // Each switch is set from the current flag before its listener is attached, so this
        // setting does not call setEnabled or setAutoTurn again.
        read.setChecked(isEnabled());
        read.setOnCheckedChangeListener((button, checked) -> setEnabled(checked));
        CompoundButton turn = findViewById(R.id.readtome_auto_turn);
        turn.setChecked(isAutoTurnEnabled());
        turn.setOnCheckedChangeListener((button, checked) -> setAutoTurn(checked));
    }
}
