/*
 * Drives the viewer's page bar. Position events are screened by the inherited shouldTracePage, and
 * accepted ones are pushed onto the inherited page history. The back button pops that history and
 * stays enabled only while canGoPrevious reports an entry. The menu button toggles the jump menu,
 * and each page change rewrites the label through getPageLabel.
 */
package com.taldaro.viewer.view.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.taldaro.viewer.event.VideoArgs;
import com.taldaro.viewer.res.R;

/**
 * The viewer's page bar: the page label, back to the page before a jump, and the page jump menu.
 */
public class BookPageMenu extends PageMenuView {

    public BookPageMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        findViewById(R.id.page_menu_button).setOnClickListener(v -> toggleJumpMenu());
        findViewById(R.id.page_menu_back).setOnClickListener(v -> {
            // Pops only when there is an entry left. The enabled state is then checked again, so
            // the button greys out as soon as the last entry has been popped.
            if (canGoPrevious()) popPage();
            findViewById(R.id.page_menu_back).setEnabled(canGoPrevious());
        });
        // Nothing has been pushed when the bar is inflated, so back starts out disabled.
        findViewById(R.id.page_menu_back).setEnabled(false);
    }

    /** A jump from one page to another is kept, so back can return to it. */
    @Subscribe
    @Override
    public void onPageEvent(VideoArgs.VideoPosition event) {
        // The event's duration field is what gets pushed, not its position. Once anything is
        // pushed, back becomes usable again, even if it was disabled by popping everything.
        if (shouldTracePage(event.duration, event.position)) {
            pushPage(event.duration);
            findViewById(R.id.page_menu_back).setEnabled(true);
        }
    }

    @Override
    public void onPageChanged(int page) {
        ((TextView) findViewById(R.id.page_menu_label)).setText(getPageLabel(page,
                getContext().getString(R.string.page_menu_page), getContext().getString(R.string.page_menu_front)));
    }
}
