/*
 * Shows the series and level picker as a dropdown holding an ExpandableListView backed by
 * SeriesExpandableAdapter. The constructor stores the lists and the selection, then builds the
 * list at once, expanding the selected series when it folds. Tapping a level, or a series that
 * does not fold, posts a LibraryModels.SeriesLevel on the EventBus and dismisses the window.
 * Tapping a folding series is left to the list's own expand and collapse.
 */
package com.belsalin.bookshelf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;

import com.belsalin.event.LibraryModels;
import com.belsalin.rest.response.dao.Level;
import com.belsalin.rest.response.dao.Series;
import androidx.core.content.ContextCompat;
import com.taldaro.brc.R;
import com.taldaro.event.EventBus;

import java.util.ArrayList;

/**
 * A PopupWindow to show series selector
 */

public class SeriesPopupWindow extends PopupWindow implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

    private LayoutInflater inflater;

    private ArrayList<Series> seriesList;
    private SparseArray<ArrayList<Level>> levelsBySeries;

    private int selectedSeriesId;
    private Level selectedLevel;

    public SeriesPopupWindow(Context context,
                             ArrayList<Series> seriesList,
                             SparseArray<ArrayList<Level>> levelsBySeries,
                             int selectedSeriesId,
                             Level selectedLevel) {
        super(context);

        inflater = LayoutInflater.from(context);
        this.seriesList = seriesList;
        this.levelsBySeries = levelsBySeries;

        this.selectedSeriesId = selectedSeriesId;
        this.selectedLevel = selectedLevel;

        // createListView reads inflater, the lists and the selection, so those fields must be
        // assigned before this call.
        setContentView(createListView(context));
        setWidth((int) context.getResources().getDimension(R.dimen.series_popup_width));
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // Lets touches outside the window reach the popup, which PopupWindow handles by
        // dismissing.
        setOutsideTouchable(true);

        Drawable bg = ContextCompat.getDrawable(context, R.drawable.expandable_series_popup_bg);
        setBackgroundDrawable(bg);
    }

    private ExpandableListView createListView(Context context) {
        ExpandableListView listView = new ExpandableListView(context);
        // Holds -1 when no group should start expanded.
        int groupIndex = findExpandedGroupIndex();
        listView.setAdapter(new SeriesExpandableAdapter(context,
                inflater,
                seriesList,
                levelsBySeries,
                selectedSeriesId,
                selectedLevel));
        listView.setSelector(R.drawable.bookshelf_dropdown_selector);
        // Group rows draw their own arrow through the adapter, so the built-in indicators are
        // cleared.
        listView.setGroupIndicator(null);
        listView.setChildIndicator(null);

        // A transparent divider with zero height leaves no visible gap between rows.
        Drawable divider = ContextCompat.getDrawable(context, R.color.transparent);
        listView.setDivider(divider);
        listView.setDividerHeight(0);
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);

        if (groupIndex >= 0) {
            // The second argument animates the expansion.
            listView.expandGroup(groupIndex, true);
        }
        return listView;
    }

    /**
     * Returns the index of the first series that has the selected id and folds. It returns -1 when
     * the selected series is absent or does not fold.
     */
    private int findExpandedGroupIndex() {
        int ret = -1;
        if (seriesList != null) {
            for (int i = 0; i < seriesList.size(); i++) {
                Series series = seriesList.get(i);
                if (series.id == selectedSeriesId && series.folderble) {
                    ret = i;
                    break;
                }
            }
        }
        return ret;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        boolean ret = false;

        if (seriesList != null && seriesList.size() > groupPosition) {

            Series series = seriesList.get(groupPosition);
            if (series != null &&
                    levelsBySeries.get(series.id) != null &&
                    levelsBySeries.get(series.id).size() > childPosition) {

                // Posts the series with the tapped level, using the same lookup as the adapter's
                // getChild but guarded here against a missing or short list.
                EventBus.post(new LibraryModels.SeriesLevel(series, levelsBySeries.get(series.id).get(childPosition)));

                dismiss();
                // Returning true tells the list the click was handled.
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        boolean ret = false;

        if (seriesList != null && seriesList.size() > groupPosition) {

            Series series = seriesList.get(groupPosition);
            if (series != null) {
                // Folding series return false, so ExpandableListView toggles their expansion. Any
                // other series is chosen directly with level id -2, the same default getLevel
                // returns when nothing is saved.
                if (!series.folderble) {
                    EventBus.post(new LibraryModels.SeriesLevel(series, new Level(-2, "全部")));
                    dismiss();
                    ret = true;
                }
            }
        }
        return ret;
    }

    @Override
    public void showAsDropDown(View anchor) {
        // Focusable is set before showing because PopupWindow applies it at show time. The offsets
        // -35 and 20 are pixels relative to the anchor's bottom-left corner.
        setFocusable(true);
        super.showAsDropDown(anchor, -35, 20);
    }
}
