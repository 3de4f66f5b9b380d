/*
 * SearchPanel whose go button runs search with type 102 over the typed text and lists each hit
 * with its page and note text. Tapping a row posts a page jump from the current page to the hit's
 * page, then hides the panel.
 */
package com.taldaro.viewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldaro.database.PageNote;
import com.taldaro.event.EventBus;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.event.VideoArgs;
import com.taldaro.viewer.res.R;

import java.util.ArrayList;

/**
 * Searches the book's notes and text (type 102); picking a result jumps to its page.
 */
public class BookSearchPanel extends SearchPanel {

    /**
     * Hits of the last search, so that a row position maps to its note; replaced on every search.
     */
    private ArrayList<PageNote> results = new ArrayList<>();

    public BookSearchPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        ListView list = findViewById(R.id.search_results);
        findViewById(R.id.search_go).setOnClickListener(v -> {
            results = search(102, ((TextView) findViewById(R.id.search_input)).getText().toString());
            ArrayList<String> lines = new ArrayList<>();
            for (PageNote note : results) {
                // The page is shown plus one, so page 0 appears as 1.
                lines.add(getContext().getString(R.string.search_result, note.page + 1, note.noteText));
            }
            list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, lines));
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Position indexes results, since the adapter's lines were built from the same list in
            // the same click.
            EventBus.post(new VideoArgs.VideoPosition(results.get(position).page, PageCache.getInstance(getContext()).getCurrentPage()));
            hide(true);
        });
    }
}
