/*
 * Shows a modal dropdown list anchored to a view, filled from the more_options string array, and
 * opens a screen for the tapped row. Rows map to actions purely by index, so the order of that
 * array decides which screen each row opens.
 */
package com.belsalin.bookshelf;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.ListPopupWindow;

import com.belsalin.ActivityLauncher;
import androidx.core.content.ContextCompat;
import com.taldaro.brc.R;

/**
 * A menu show more options
 */

public class MoreOptionsPopupWindow extends ListPopupWindow implements AdapterView.OnItemClickListener {

    private static final int OPTION_FIRST = 0;
    private static final int OPTION_SECOND = 1;

    private Context context;

    public MoreOptionsPopupWindow(Context context, View anchor) {
        super(context);

        this.context = context;

        ArrayAdapter adapter = new ArrayAdapter<>(context, R.layout.more_option_item, context.getResources().getStringArray(R.array.more_options));
        setAdapter(adapter);
        setAnchorView(anchor);
        setWidth((int) context.getResources().getDimension(R.dimen.more_option_width));
        setHeight((int) context.getResources().getDimension(R.dimen.more_option_height));
        // Modal keeps touch and key input inside the popup while it is shown.
        setModal(true);
        // The offset is 6 pixels below the anchor, because setVerticalOffset takes pixels.
        setVerticalOffset(6);
        setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.more_select_bg));
        setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions past the second match no case and do nothing.
        switch (position) {
            case OPTION_FIRST:
                ActivityLauncher.openRedeem(context);
                break;
            case OPTION_SECOND:
                ActivityLauncher.openCsCenter(context);
                break;
            default:
                break;
        }
    }
}
