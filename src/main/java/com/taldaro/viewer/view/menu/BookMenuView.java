/*
 * ViewerMenuView that builds its views when a HighlightOverlay event arrives on the bus, then
 * applies the orientation and the page cached in PageCache. It also routes audio sessions without
 * subtitles to its own audio control.
 */
package com.taldaro.viewer.view.menu;

import android.content.Context;
import android.util.AttributeSet;

import com.squareup.otto.Subscribe;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.event.Overlays;
import com.taldaro.viewer.event.VideoArgs;
import com.taldaro.viewer.res.R;
import com.taldaro.viewer.view.audio.AudioControlView;

/**
 * The viewer's page menu in viewer_main_dual: page bar with bookmarks on top, tool bar below. It
 * binds its panels once the book's layout is ready.
 */
public class BookMenuView extends ViewerMenuView {

    public BookMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Subscribe
    @Override
    public void onOptionEvent(Overlays.HighlightOverlay event) {
        // The orientation is read from the current configuration at the time of the event; the
        // event itself carries nothing used here.
        int orientation = getResources().getConfiguration().orientation;
        initViews(orientation);
        setOrientation(orientation);
        setPage(PageCache.getInstance(getContext()).getCurrentPage());
    }

    /**
     * Audio opened without subtitles (read to me) plays in the menu's audio control, bringing a
     * dismissed menu back; audio with subtitles is the read panel's.
     */
    @Subscribe
    @Override
    public void onPanelEvent(VideoArgs.SessionSnapshot event) {
        // The audio_control view is cast to AudioControlView, so the layout must place one there.
        if (event.subtitles == null) {
            setMenuVisible(false);
            ((AudioControlView) findViewById(R.id.audio_control)).onAudioLinkClicked(event);
        }
    }
}
