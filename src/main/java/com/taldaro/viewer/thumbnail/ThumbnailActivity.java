/*
 * Shows every page of the book as a scrollable grid of thumbnails and closes itself once a page is
 * picked. onCreate builds the column count, spacing decoration, adapter and grid layout manager
 * together, with the info and end rows spanning a full row, and scrolls toward the page passed in
 * the "page" extra. Tapping a tile posts a VideoPosition event on the EventBus. This activity is
 * registered in onCreate and unregistered in onDestroy, so it receives that event in onPageJump
 * and finishes, which also plays the closing animation.
 */
package com.taldaro.viewer.thumbnail;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.R;
import com.taldaro.viewer.event.VideoArgs;

public class ThumbnailActivity extends Activity implements View.OnClickListener {
    private int spanCount;
    private GridSpacingDecoration spacingDecoration;
    private GridLayoutManager gridLayoutManager;
    private ThumbnailGridAdapter thumbnailAdapter;

    private RecyclerView recyclerView;

    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, including the one triggered by onPageJump, so each exit uses the
        // same transition.
        overridePendingTransition(R.anim.thumbnail_close_enter, R.anim.thumbnail_close_exit);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.thumbnail_close) {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // All three must change together: the layout manager lays out spanCount columns, the
        // decoration computes offsets per column from the same count, and notifyDataSetChanged
        // makes the grid rebind and lay out again with both.
        spanCount = ThumbnailGridAdapter.getColumnCount(this);
        gridLayoutManager.setSpanCount(spanCount);
        spacingDecoration.setSpanCount(spanCount);
        thumbnailAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_thumbnail);

        findViewById(R.id.thumbnail_close).setOnClickListener(this);
        int currentPage = getIntent().getIntExtra("page", 0);
        spanCount = ThumbnailGridAdapter.getColumnCount(this);
        spacingDecoration = new GridSpacingDecoration(this, spanCount);
        thumbnailAdapter = new ThumbnailGridAdapter(this, currentPage);

        gridLayoutManager = new GridLayoutManager(this, spanCount);
        // The lookup reads the spanCount field on each call, so after onConfigurationChanged the
        // info and end rows still span the full, updated width.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = thumbnailAdapter.getItemViewType(position);
                switch (viewType) {
                    case ThumbnailGridAdapter.VIEW_TYPE_INFO:
                    case ThumbnailGridAdapter.VIEW_TYPE_END:
                        return spanCount;
                    default:
                        return 1;
                }
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.thumbnail_grid);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(spacingDecoration);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(thumbnailAdapter);
        // Because the info row is at position 0, the tile of page currentPage is at adapter
        // position currentPage + 1, one after the position scrolled to here.
        recyclerView.scrollToPosition(currentPage);

        EventBus.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.unregister(this);
    }

    /**
     * Otto delivers VideoPosition events here; this method uses nothing from the event besides its
     * arrival.
     */
    @com.squareup.otto.Subscribe
    public void onPageJump(VideoArgs.VideoPosition position) {
        finish();
    }
}
