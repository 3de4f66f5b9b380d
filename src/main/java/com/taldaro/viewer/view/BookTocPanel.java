/*
 * TocPanel that reloads the contents on every activate and shows each entry's title child in a
 * plain list. A tap posts a jump from the current page to pageOf for that row, then hides the
 * panel.
 */
package com.taldaro.viewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.event.VideoArgs;
import com.taldaro.viewer.res.R;

import java.util.ArrayList;

import lib.xmlparser.LObject;

/**
 * The book's table of contents as a list of titles; picking one jumps to its page.
 */
public class BookTocPanel extends TocPanel {

    public BookTocPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void activate(int orientation) {
        super.activate(orientation);
        loadToc();
        ArrayList<String> titles = new ArrayList<>();
        // With no contents data the list is simply empty.
        if (getTocData() != null) {
            for (LObject item : getTocData()) {
                titles.add(item.getChildObject("title").value);
            }
        }
        ListView list = findViewById(R.id.toc_list);
        // A new adapter and click listener are set on each activation, replacing the previous
        // ones.
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) -> {
            EventBus.post(new VideoArgs.VideoPosition(pageOf(position), PageCache.getInstance(getContext()).getCurrentPage()));
            hide(true);
        });
    }
}
