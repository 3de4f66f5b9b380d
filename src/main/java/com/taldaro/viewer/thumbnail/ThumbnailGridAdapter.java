/*
 * Feeds a RecyclerView grid with three kinds of rows: a full-width info row showing the book's
 * title, author and first thumbnail, one tile per page, and a full-width empty end row. Position 0
 * is the info row, positions 1 to totalPages are pages, and totalPages + 1 is the end row. So a
 * tile at position p stands for zero-based page p - 1 when checking drawings, loading its
 * thumbnail file and posting a jump. Tapping a tile posts a VideoPosition event on the EventBus,
 * and getColumnCount also sets the column count for the layout manager and the spacing decoration.
 */
package com.taldaro.viewer.thumbnail;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldaro.database.DrawingDao;
import com.taldaro.device.ScreenUtils;
import com.taldaro.event.EventBus;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.R;
import com.taldaro.viewer.cache.PageImages;
import com.taldaro.viewer.event.VideoArgs;
import com.taldaro.wrapper.Baskia;

import java.io.File;

public class ThumbnailGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int VIEW_TYPE_INFO = 1;
    public static final int VIEW_TYPE_PAGE = 2;
    public static final int VIEW_TYPE_END = 3;

    /**
     * Used only to ask whether a page has drawings, which decides the bookmark icon.
     */
    private DrawingDao pageList;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Page index passed in by the activity; the tile at position currentPage + 1 is drawn
     * selected.
     */
    private int currentPage;

    public ThumbnailGridAdapter(Context context, int currentPage) {
        pageList = DrawingDao.getInstance(context);
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.currentPage = currentPage;
    }

    /**
     * Normal screens get 3 columns in portrait and 4 in landscape, large and extra-large screens
     * get 4 and 5, and every other size gets 4.
     */
    public static int getColumnCount(Context context) {
        int screenLayoutSize = ScreenUtils.getScreenLayoutSize(context);
        switch (screenLayoutSize) {
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return ScreenUtils.isPortrait(context) ? 3 : 4;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return ScreenUtils.isPortrait(context) ? 4 : 5;
            default:
                return 4;
        }
    }

    @Override
    public int getItemCount() {
        // Two rows beyond the pages, the info row and the end row; with totalPages 10 there are 12
        // items and the end row is at position 11.
        return BookConfig.totalPages + 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return VIEW_TYPE_INFO;
        if ((position + 1) == getItemCount())
            return VIEW_TYPE_END;
        return VIEW_TYPE_PAGE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // EndViewHolder has nothing to bind, so it falls through both checks.
        if (holder instanceof PageViewHolder) {
            ((PageViewHolder) holder).bind(position);
        } else if (holder instanceof InfoViewHolder) {
            ((InfoViewHolder) holder).bind();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_INFO:
                return new InfoViewHolder(inflater.inflate(R.layout.thumbnail_info, parent, false));
            case VIEW_TYPE_END:
                return new EndViewHolder(inflater.inflate(R.layout.thumbnail_end, parent, false));
        }
        return new PageViewHolder(inflater.inflate(R.layout.thumbnail_page, parent, false));
    }

    private class PageViewHolder extends RecyclerView.ViewHolder {
        private FrameLayout container;
        private ImageView thumbnail;
        private ImageView bookmarkIcon;
        private TextView pageLabel;
        /**
         * Updated on every bind, so a recycled holder posts the page it shows now rather than the
         * one it first showed.
         */
        private int pageIndex;

        public PageViewHolder(View itemView) {
            super(itemView);
            container = (FrameLayout) itemView.findViewById(R.id.thumbnail_container);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail_image);
            bookmarkIcon = (ImageView) itemView.findViewById(R.id.thumbnail_bookmark);
            pageLabel = (TextView) itemView.findViewById(R.id.thumbnail_page_label);
        }

        private void onPageClicked(View view) {
            // Posts the zero-based page index together with the page that was current when the
            // grid opened.
            EventBus.post(new VideoArgs.VideoPosition(pageIndex - 1, currentPage));
        }

        public void bind(int position) {
            int realPage = position + 1;
            // Labels count from the beginning page: with beginningPage 3, position 5 gives
            // realPage 6 and "p. 3", while positions 0 to 2 read "preview".
            String pageString = (realPage > BookConfig.beginningPage) ?
                    "p. " + (realPage - BookConfig.beginningPage) :
                    "preview";
            boolean hasWrote = pageList.existsForPage(BookConfig.bookId, position - 1);
            pageIndex = position;

            pageLabel.setText(pageString);
            bookmarkIcon.setVisibility(hasWrote ? View.VISIBLE : View.GONE);
            // Selected when position equals currentPage + 1, that is, when this tile shows page
            // currentPage.
            container.setSelected((currentPage + 1 == position));
            container.setOnClickListener(view -> onPageClicked(view));

            Baskia.loadImage(
                ThumbnailGridAdapter.this.context,
                thumbnail,
                new File(PageImages.getThumbnailName(position - 1)),
                R.drawable.thumbnail_placeholder
            );
        }
    }

    private class InfoViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnailView;
        private TextView titleView;
        private TextView subtitleView;

        public InfoViewHolder(View itemView) {
            super(itemView);
            thumbnailView = (ImageView) itemView.findViewById(R.id.info_thumbnail);
            titleView = (TextView) itemView.findViewById(R.id.info_title);
            subtitleView = (TextView) itemView.findViewById(R.id.info_subtitle);
        }

        public void bind() {
            titleView.setText(BookConfig.bookTitle);
            subtitleView.setText(BookConfig.bookAuthor);

            // Always loads the thumbnail of page index 0 as the cover image.
            Baskia.loadImage(
                ThumbnailGridAdapter.this.context,
                thumbnailView,
                new File(PageImages.getThumbnailName(0)),
                R.drawable.thumbnail_placeholder
            );
        }
    }

    private class EndViewHolder extends RecyclerView.ViewHolder {
        public EndViewHolder(View itemView) {
            super(itemView);
        }
    }
}
