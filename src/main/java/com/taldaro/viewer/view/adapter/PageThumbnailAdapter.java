/*
 * Supplies list rows for content pages held as parsed XML objects, each row showing a page
 * thumbnail, a page label, a title and a subtitle. getView reads each item's "page" child, turns
 * it into a zero-based index and gets the bitmap through loadThumbnail, which checks the shared
 * page bitmap cache first and fills it from PageImages on a miss. describeItem builds a plain-text
 * title and subtitle string for the same items.
 */
package com.taldaro.viewer.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.cache.PageBitmapCache;
import com.taldaro.viewer.cache.PageImages;
import com.taldaro.viewer.res.R;

import java.util.ArrayList;

import lib.xmlparser.LObject;

public class PageThumbnailAdapter extends BaseAdapter {

  private LayoutInflater inflater;

  private PageBitmapCache thumbnailCache;

  private ArrayList<LObject> objects;

  public PageThumbnailAdapter(Context context, ArrayList<LObject> items) {
    this.inflater = LayoutInflater.from(context);
    this.thumbnailCache = PageBitmapCache.getInstance(context);
    this.objects = items;
  }

  /**
   * Cache first, then PageImages; a null bitmap is not cached, so a later call for the same index
   * tries PageImages again.
   */
  private Bitmap loadThumbnail(int position) {
    Bitmap bitmap = thumbnailCache.get(position);

    if (bitmap == null) {
      bitmap = PageImages.getBitmap2(position);
      if (bitmap != null) {
        thumbnailCache.put(position, bitmap);
      }
    }

    return bitmap;
  }

  /**
   * Gives an empty string when there is no list, no item at the position, or neither child. A
   * title "Intro" with subtitle "Part 1" gives "Intro Part 1", and a title alone gives "Intro "
   * with its trailing space.
   */
  public String describeItem(int position) {
    StringBuilder desc = new StringBuilder();

    if (objects != null && objects.size() > position) {
      LObject contentPage = objects.get(position);
      if (contentPage != null) {
        if (contentPage.getChildObject("title") != null) {
          desc.append(contentPage.getChildObject("title").value);
          desc.append(" ");
        }
        if (contentPage.getChildObject("subtitle") != null) {
          desc.append(contentPage.getChildObject("subtitle").value);
        }
      }
    }

    return desc.toString();
  }

  @Override
  public int getCount() {
    return objects == null ? 0 : objects.size();
  }

  @Override
  public Object getItem(int position) {
    return objects == null ? null : objects.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {

      convertView = inflater.inflate(R.layout.thumbnail_list_item, parent, false);

      holder = new ViewHolder();
      holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail_image);
      holder.pageLabel = (TextView) convertView.findViewById(R.id.thumbnail_page);
      holder.titleView = (TextView) convertView.findViewById(R.id.thumbnail_title);
      holder.subtitleView = (TextView) convertView.findViewById(R.id.thumbnail_subtitle);
    } else {
      // A recycled row carries the holder stored by setTag below.
      holder = (ViewHolder) convertView.getTag();
    }

    LObject contentPage = objects.get(position);
    // The page child is one-based text; Integer.parseInt throws NumberFormatException if it is not
    // a number.
    int page = Integer.parseInt(contentPage.getChildObject("page").value);

    // For a page outside 1..totalPages, nothing is bound, so a recycled row keeps what it last
    // showed.
    if (page > 0 && page <= BookConfig.totalPages) {
      Bitmap thumbnail = loadThumbnail(page - 1);
      if (page < BookConfig.beginningPage) {
        holder.pageLabel.setText(R.string.preview_label);
      } else {
        // Numbering restarts at the beginning page: with beginningPage 3, page 3 shows "p.1" and
        // page 5 shows "p.3".
        holder.pageLabel.setText("p." + (page - (BookConfig.beginningPage -1)));
      }
      holder.thumbnail.setImageBitmap(thumbnail);
      holder.titleView.setText(contentPage.getChildObject("title").value);
      holder.subtitleView.setText(contentPage.getChildObject("subtitle").value);
    }

    // The tag is set on every call so freshly inflated rows carry a holder when they come back as
    // convertView.
    convertView.setTag(holder);

    return convertView;
  }

  private static class ViewHolder {
    public ImageView thumbnail;
    public TextView pageLabel;
    public TextView titleView, subtitleView;
  }
}
