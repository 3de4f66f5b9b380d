/*
 * Shows a six-row dropdown list labelled from the sort_options string array. Rows 0 and 3 are
 * headers, and rows 1, 2, 4 and 5 are options. Each option row shows a check mark from the values
 * BookshelfPrefs returns. Tapping one posts a LibraryModels event on the EventBus and closes the
 * popup, so the receiver of the event does the actual re-sort or layout switch.
 */
package com.belsalin.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsalin.event.LibraryModels;
import androidx.core.content.ContextCompat;
import com.taldaro.brc.R;
import com.taldaro.event.EventBus;

public class SortOptionPopup extends PopupWindow {
    private Context context;

    private String[] arrangeOptions;

    public SortOptionPopup(Context context) {
        super(context);
        this.context = context;
        // Both holder types index this array by adapter position, so it needs at least ITEM_COUNT
        // entries.
        arrangeOptions = context.getResources().getStringArray(R.array.sort_options);

        setContentView(createOptionList(this.context));

        // The int cast truncates the dimensions to whole pixels.
        final int w = (int) context.getResources().getDimension(R.dimen.arrange_option_width);
        final int h = (int) context.getResources().getDimension(R.dimen.arrange_option_height);

        setWidth(w);
        setHeight(h);
        // Together with the background drawable set below, this lets a touch outside the window
        // dismiss it.
        setOutsideTouchable(true);
        setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.expandable_series_popup_bg));
    }

    private RecyclerView createOptionList(Context context) {
        RecyclerView optionList = new RecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        optionList.setLayoutManager(layoutManager);
        optionList.setAdapter(new OptionAdapter(context));

        return optionList;
    }

    /**
     * PopupWindow applies a focus change only on its next show or update, so focus is set just
     * before showing; a focusable popup also receives the back key.
     */
    @Override
    public void showAsDropDown(View anchor) {
        setFocusable(true);
        super.showAsDropDown(anchor);
    }

    public class OptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;

        /**
         * The SORT_TYPE values are row positions, not the numbers posted: row 5 posts Index(3),
         * and row 1 posts Position(2).
         */
        public final static int TYPE_HEADER = 0;
        public final static int TYPE_ITEM = 1;
        public final static int SORT_TYPE_1 = 1;
        public final static int SORT_TYPE_2 = 2;
        public final static int SORT_TYPE_4 = 4;
        public final static int SORT_TYPE_5 = 5;
        public final static int ITEM_COUNT = 6;

        public OptionAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemViewType(int position) {
            // Every third row is a header, which gives rows 0 and 3 out of six.
            if (position % 3 == 0) {
                return TYPE_HEADER;
            } else {
                return TYPE_ITEM;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
            int position = index;
            if (viewHolder instanceof HeaderViewHolder) {
                ((HeaderViewHolder) viewHolder).bind(position);
            } else {
                ((OptionViewHolder) viewHolder).bind(position);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_HEADER:
                    View headerView = LayoutInflater.from(context).inflate(R.layout.arrange_header_item, parent, false);
                    return new HeaderViewHolder(headerView);
                // An unknown view type falls through to the option layout.
                default:
                case TYPE_ITEM:
                    View itemView = LayoutInflater.from(context).inflate(R.layout.arrange_option_item, parent, false);
                    return new OptionViewHolder(itemView);
            }

        }

        @Override
        public int getItemCount() {
            return ITEM_COUNT;
        }

        private class OptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView labelView;
            private ImageView checkIcon;

            public OptionViewHolder(View itemView) {
                super(itemView);
                labelView = itemView.findViewById(R.id.arrange_item);
                checkIcon = itemView.findViewById(R.id.arrange_item_checked);

                itemView.setOnClickListener(this);
            }

            public void bind(int position) {
                labelView.setText(arrangeOptions[position]);

                // The icon starts visible so each case only has to hide it, and every option row
                // (1, 2, 4 and 5) has a case.
                checkIcon.setVisibility(View.VISIBLE);
                switch (position) {
                    case SORT_TYPE_5:
                        // Rows 5 and 4 follow the stored sort option (3 and 2, the numbers
                        // BookListUtils.sortBooks switches on), and rows 2 and 1 follow the view
                        // type (1 and 2).
                        checkIcon.setVisibility(BookshelfPrefs.getSortOption(context) == 3 ? View.VISIBLE : View.GONE);
                        break;
                    case SORT_TYPE_4:
                        checkIcon.setVisibility(BookshelfPrefs.getSortOption(context) == 2 ? View.VISIBLE : View.GONE);
                        break;
                    case SORT_TYPE_2:
                        checkIcon.setVisibility(BookshelfPrefs.getViewType(context) == 1 ? View.VISIBLE : View.GONE);
                        break;
                    case SORT_TYPE_1:
                        checkIcon.setVisibility(BookshelfPrefs.getViewType(context) == 2 ? View.VISIBLE : View.GONE);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onClick(View v) {
                // While the list is changing the position can be NO_POSITION; that falls to
                // default, so nothing is posted but the popup still closes.
                int pos = getAdapterPosition();

                switch (pos) {
                    case SORT_TYPE_5:
                        EventBus.post(new LibraryModels.Index(3));
                        break;
                    case SORT_TYPE_4:
                        EventBus.post(new LibraryModels.Index(2));
                        break;
                    case SORT_TYPE_2:
                        EventBus.post(new LibraryModels.Position(1));
                        break;
                    case SORT_TYPE_1:
                        EventBus.post(new LibraryModels.Position(2));
                        break;
                    default:
                        break;
                }

                dismiss();
            }
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            private TextView headerView;

            public HeaderViewHolder(View itemView) {
                super(itemView);

                headerView = itemView.findViewById(R.id.arrange_header);
            }

            public void bind(int position) {
                headerView.setText(arrangeOptions[position]);
            }

        }
    }
}
