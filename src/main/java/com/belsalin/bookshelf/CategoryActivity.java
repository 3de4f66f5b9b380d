/*
 * Lets the user pick a series and level from an expandable list whose groups are series and whose
 * children are levels, all rebuilt from intent extras. The levels come as one parcelable list
 * extra per series, named by the series-id strings in the "levels" extra, and are collected into a
 * SparseArray keyed by the int id. A pick is returned by posting a SeriesLevel event on the event
 * bus and finishing. Tapping a series without folderble posts it with the all-level (-2); tapping
 * a child posts that series with its level. On open, the group of the selected series is expanded
 * when that series is folderble.
 */
package com.belsalin.bookshelf;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.widget.ExpandableListView;

import com.belsalin.BaseActivity;
import com.belsalin.event.LibraryModels;
import com.belsalin.rest.response.dao.Level;
import com.belsalin.rest.response.dao.Series;
import androidx.core.content.ContextCompat;
import com.taldaro.brc.R;
import com.taldaro.event.EventBus;

import java.util.ArrayList;

public class CategoryActivity extends BaseActivity implements View.OnClickListener {
    private int selectedSeriesId;
    private Level selectedLevel;
    private ArrayList<String> levelKeys;

    private ArrayList<Series> seriesList;
    private ArrayList<Level> levelList;
    private SparseArray<ArrayList<Level>> levelsBySeries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        findViewById(R.id.category_back).setOnClickListener(this);

        if (getIntent() != null) {
            // Falls back to 0 when the extra is missing.
            selectedSeriesId = getIntent().getIntExtra("selectedSeries", 0);

            seriesList = getIntent().getParcelableArrayListExtra("series");
            levelKeys = getIntent().getStringArrayListExtra("levels");
            levelsBySeries = new SparseArray<>();
            Parcelable levelParcelable = getIntent().getParcelableExtra("selectedLevel");
            if (levelParcelable != null && levelParcelable instanceof Level) {
                selectedLevel = (Level) levelParcelable;
            }
            // Each key must be a numeric series id: key "12" reads the list extra named "12" and
            // stores it under 12.
            for (int i = 0; i < levelKeys.size(); i++) {
                // Reassigned on each pass, so after the loop this field holds only the last
                // series' list.
                levelList = getIntent().getParcelableArrayListExtra(levelKeys.get(i));
                levelsBySeries.put(Integer.parseInt(levelKeys.get(i)), levelList);
            }

            ExpandableListView listView = (ExpandableListView) findViewById(R.id.list_category);
            SeriesExpandableAdapter seriesExpandableAdapter = new SeriesExpandableAdapter(this, getLayoutInflater(), seriesList, levelsBySeries, selectedSeriesId, selectedLevel);
            listView.setAdapter(seriesExpandableAdapter);
            listView.setDivider(ContextCompat.getDrawable(this, R.color.transparent));
            listView.setDividerHeight(0);
            listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                    // Returning true consumes the tap, so a series without folderble is chosen at
                    // once instead of expanding; returning false lets the list expand or collapse
                    // the group as usual.
                    if (seriesList != null && seriesList.size() > groupPosition) {
                        Series series = seriesList.get(groupPosition);
                        if (series != null && !series.folderble) {
                            EventBus.post(new LibraryModels.SeriesLevel(series, new Level(-2, "全部")));
                            finish();
                            return true;
                        }
                    }

                    return false;
                }
            });
            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                    if (seriesList != null && seriesList.size() > groupPosition) {
                        Series series = seriesList.get(groupPosition);
                        if (series != null) {
                            // The child position is checked against this series' own level list;
                            // when there is no list or the position is past its end, false leaves
                            // the tap to the list.
                            if (levelsBySeries.get(series.id) != null && levelsBySeries.get(series.id).size() > childPosition) {
                                EventBus.post(new LibraryModels.SeriesLevel(series, levelsBySeries.get(series.id).get(childPosition)));
                                finish();
                                return true;
                            }
                        }
                    }

                    return false;
                }
            });

            // An index of -1 means no folderble series has the selected id, so no group is
            // expanded.
            int index = findSelectedSeriesIndex();
            if (index >= 0) listView.expandGroup(index, true);
        }
    }

    @Override protected String getScreenName() { return null; }

    private int findSelectedSeriesIndex() {
        if (seriesList != null) {
            for (int i = 0; i < seriesList.size(); i++) {
                // Only folderble series match, because the others have no level children to show.
                if (seriesList.get(i).id == selectedSeriesId && seriesList.get(i).folderble) return i;
            }
        }
        return -1;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.category_back) finish();
    }
}
