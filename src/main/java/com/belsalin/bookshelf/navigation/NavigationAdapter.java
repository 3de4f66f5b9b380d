/*
 * Drives a fixed three-row navigation menu: the row count is constant, and each row's text, icon
 * and click action are chosen by its adapter position. Every row is a MenuHolder on the same
 * layout. bind records the position so that onClick, which runs later, knows which action to take.
 */
package com.belsalin.bookshelf.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsalin.ActivityLauncher;
import com.belsalin.event.LibraryModels;
import com.taldaro.brc.R;
import com.taldaro.event.EventBus;

public class NavigationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context        context;
    private LayoutInflater inflater;

    /**
     * Inner rather than static, so it can read the adapter's context for strings, colours and
     * launches.
     */
    private class MenuHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleText;
        private View     itemView;

        private int position;

        public MenuHolder (View itemView) {
            super(itemView);

            this.itemView = itemView;
            this.titleText = itemView.findViewById(R.id.tv_nav_menu);

            itemView.setOnClickListener(this);
        }

        public void bind (int position) {
            this.position = position;

            // Only the first row is marked selected and given the accent text colour.
            itemView.setSelected(position == 0);

            switch (position) {
                case 0: {
                    titleText.setText(context.getString(R.string.nav_bookshelf));
                    titleText.setTextColor(context.getResources().getColor(R.color.theme_color_text_accent));
                    titleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_bookshelf, 0, 0, 0);
                }
                break;
                case 1: {
                    titleText.setText(context.getString(R.string.nav_redeem));
                    titleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_redeem, 0, 0, 0);
                }
                break;
                case 2: {
                    titleText.setText(context.getString(R.string.nav_info));
                    titleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_info, 0, 0, 0);
                }
                break;
            }
        }

        @Override
        public void onClick(View v) {
            // Row 0 posts a LibraryModels.Placeholder on the shared EventBus rather than opening a
            // screen; rows 1 and 2 open screens through ActivityLauncher.
            switch (position) {
                case 0:
                    EventBus.post(new LibraryModels.Placeholder());
                    break;
                case 1:
                    ActivityLauncher.openRedeem(context);
                    break;
                case 2:
                    ActivityLauncher.openCsCenter(context);
                    break;
            }
        }
    }
    public NavigationAdapter (Context context){
        this.context  = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MenuHolder) {
            ((MenuHolder) holder).bind(position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = inflater.inflate(R.layout.navigation_list_item, parent, false);

        return new MenuHolder(item);
    }

    @Override
    public int getItemCount() {
        // Must match the three cases handled in bind and onClick; a higher count would give rows
        // with no text and no action.
        return 3;
    }
}
