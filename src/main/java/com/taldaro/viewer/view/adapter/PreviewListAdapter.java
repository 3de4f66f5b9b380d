/*
 * Shows a list of page notes as single text rows, each labelled with its page number or a preview
 * marker, with a leading icon for notes whose type is 101. setItems supplies the notes; until it
 * is called the adapter reports zero rows.
 */
package com.taldaro.viewer.view.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taldaro.database.PageNote;
import androidx.core.content.ContextCompat;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.res.R;

import java.util.ArrayList;

public class PreviewListAdapter extends BaseAdapter {

  private LayoutInflater inflater;

  private ArrayList<PageNote> items;

  private Drawable iconDrawable;

  public PreviewListAdapter(Context context) {
    inflater = LayoutInflater.from(context);
    iconDrawable = ContextCompat.getDrawable(context, R.drawable.preview_item_icon);
  }

  // Pages before the beginning page are labelled as preview pages.
  private String formatLabel(int page, String text) {
    if (page < BookConfig.beginningPage) {
      return "Preview - " + text;
    } else {
      // With beginningPage 3, page 3 gives "p.2 - text" and page 5 gives "p.4 - text".
      return "p." + (page - (BookConfig.beginningPage - 2)) + " - " + text;
    }
  }

  /**
   * Keeps the given list itself and does not notify the list view, so the caller triggers the
   * refresh.
   */
  public void setItems(ArrayList<PageNote> items) {
    this.items = items;
  }

  @Override
  public int getCount() {
    return items == null ? 0 : items.size();
  }

  @Override
  public Object getItem(int position) {
    return items == null ? null : items.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    PageNote page = items.get(position);

    View itemView;
    TextView captionView;
    // Only a TextView is reused, because the row layout is cast to TextView as its root.
    if (convertView instanceof TextView) {
      itemView = convertView;
      captionView = (TextView) convertView;
    } else {
      itemView = captionView = (TextView) inflater.inflate(
          R.layout.preview_list_item, null);
    }

    // The icon is cleared explicitly for other types, since a recycled row may still carry the
    // previous row's icon.
    if (page.type == 101) {
      captionView.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
    } else {
      captionView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    captionView.setText(formatLabel(page.page, page.noteText));
    itemView.setTag(captionView);

    return captionView;
  }
}
