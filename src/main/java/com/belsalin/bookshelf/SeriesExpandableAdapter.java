/*
 * Feeds an ExpandableListView with series as groups and their levels as children, finding each
 * group's levels in levelsBySeries by series id. Selection is fixed at construction. A non-folding
 * series is marked when its id matches selectedSeriesId. A level is marked when it belongs to that
 * series and its title equals the title of selectedLevel. Each row shows a title followed by a
 * count and a singular or plural unit, with bold and accent styling for the marked or expanded
 * row.
 */
package com.belsalin.bookshelf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.belsalin.rest.response.dao.Level;
import com.belsalin.rest.response.dao.Series;
import com.taldaro.brc.R;

import java.util.ArrayList;
import java.util.Locale;

public class SeriesExpandableAdapter extends BaseExpandableListAdapter {
    private Context context;
    private LayoutInflater inflater;

    private ArrayList<Series> seriesList;
    /**
     * Keyed by Series.id, not by group position; a series with no entry has no children.
     */
    private SparseArray<ArrayList<Level>> levelsBySeries;

    /**
     * Never changed after construction, so the highlights reflect the state passed in when the
     * adapter was built.
     */
    private int selectedSeriesId;
    private Level selectedLevel;

    /**
     * Both fonts are loaded once here rather than on every row bind.
     */
    private Typeface boldTypeface;
    private Typeface regularTypeface;

    public SeriesExpandableAdapter(Context context,
                                   LayoutInflater inflater,
                                   ArrayList<Series> seriesList,
                                   SparseArray<ArrayList<Level>> levelsBySeries,
                                   int selectedSeriesId,
                                   Level selectedLevel) {
        this.context = context;
        this.inflater = inflater;

        this.seriesList = seriesList;
        this.levelsBySeries = levelsBySeries;

        this.selectedSeriesId = selectedSeriesId;
        this.selectedLevel = selectedLevel;

        boldTypeface = ResourcesCompat.getFont(context, R.font.notosanssc_bold);
        regularTypeface = ResourcesCompat.getFont(this.context, R.font.notosanssc_demilight);
    }

    /**
     * Counts above 1 use the plural string, while 0 and 1 both use the singular.
     */
    private String getUnitText(Context context, int count) {
        return context.getString(count > 1 ? R.string.bookshelf_units : R.string.bookshelf_unit);
    }

    private boolean isSeriesSelected(int groupPosition) {
        return seriesList != null &&
                seriesList.size() > groupPosition &&
                seriesList.get(groupPosition).id == selectedSeriesId;
    }

    /**
     * Matches levels by title, not by id, and only inside the selected series, so a level with the
     * same title in another series is not marked.
     */
    private boolean isLevelSelected(int groupPosition, int childPosition) {
        return seriesList != null
                && seriesList.size() > groupPosition
                && seriesList.get(groupPosition).id == selectedSeriesId
                && levelsBySeries.get(seriesList.get(groupPosition).id) != null
                && levelsBySeries.get(seriesList.get(groupPosition).id).size() > childPosition
                && levelsBySeries.get(seriesList.get(groupPosition).id).get(childPosition) != null
                && levelsBySeries.get(seriesList.get(groupPosition).id).get(childPosition).title != null
                && levelsBySeries.get(seriesList.get(groupPosition).id).get(childPosition).title.equals(selectedLevel.title);
    }

    @Override
    public Level getChild(int groupPosition, int childPosition) {
        Level level = null;
        int key = seriesList.get(groupPosition).id;
        ArrayList<Level> levels = levelsBySeries.get(key);
        if (levels != null && levels.size() > childPosition) {
            level = levels.get(childPosition);
        }
        return level;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        int key = seriesList.get(groupPosition).id;
        // The id is the Level's hashCode. hasStableIds returns false, so the list does not rely on
        // it staying constant.
        return levelsBySeries.get(key).get(childPosition).hashCode();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean lastChild, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.bookshelf_series_child_item, parent, false);
        }
        TextView level = convertView.findViewById(R.id.level);
        ImageView halo = convertView.findViewById(R.id.checked);

        Level item = getChild(groupPosition, childPosition);
        // The fallback title is written into the shared Level object itself. It therefore persists
        // for later binds and for the title comparison in isLevelSelected.
        if (item.title == null) {
            item.title = "Level 0";
        }
        String units = getUnitText(context, item.count);

        // For example, title "Level 2" with count 5 renders as "Level 2  (5" followed by the
        // plural unit and ")". Locale.US keeps the digits ASCII.
        level.setText(item.title + String.format(Locale.US, "  (%d" + units + ")", item.count));
        // Recycled convertViews carry the previous row's state, so selection, typeface and check
        // visibility are all reset on every bind.
        level.setSelected(isLevelSelected(groupPosition, childPosition));
        level.setTypeface(isLevelSelected(groupPosition, childPosition) ? boldTypeface : regularTypeface);
        halo.setVisibility(isLevelSelected(groupPosition, childPosition) ? View.VISIBLE : View.GONE);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int key = seriesList.get(groupPosition).id;
        // Returns 0 when the map or the series' entry is missing, so such a group expands to
        // nothing.
        return (levelsBySeries == null || levelsBySeries.get(key) == null) ? 0 : levelsBySeries.get(key).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return seriesList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return seriesList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return seriesList.get(groupPosition).id;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.bookshelf_series_header_item, parent, false);
        }
        Series item = (Series) getGroup(groupPosition);

        TextView textView = convertView.findViewById(R.id.series);
        ImageView imageView = convertView.findViewById(R.id.series_arrow);
        // Folding series are styled by expansion state, with a down arrow, bold text and accent
        // colour when open, and are never marked selected. Other series are styled by the fixed
        // selection, showing a check or a transparent image.
        if (item.folderble) {
            imageView.setImageResource(isExpanded ? R.drawable.ic_series_arrow_down : R.drawable.ic_series_arrow_up);
            textView.setSelected(false);
            textView.setTypeface(isExpanded ? boldTypeface : regularTypeface);
            Resources resources = context.getResources();
            textView.setTextColor(isExpanded ? resources.getColor(R.color.theme_color_text_accent) : resources.getColor(R.color.theme_color_text));
        } else {
            imageView.setImageResource(isSeriesSelected(groupPosition) ? R.drawable.ic_series_checked : R.drawable.transparent);
            textView.setSelected(isSeriesSelected(groupPosition));
            textView.setTypeface(isSeriesSelected(groupPosition) ? boldTypeface : regularTypeface);
            textView.setTextColor(isSeriesSelected(groupPosition) ? context.getResources().getColor(R.color.theme_color_text_accent) : context.getResources().getColor(R.color.theme_color_text));
        }
        String units = getUnitText(context, item.count);
        // Uses the same format as the child rows; a count of 1 gets the singular unit.
        textView.setText(item.title + String.format(Locale.US, "  (%d" + units + ")", item.count));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
