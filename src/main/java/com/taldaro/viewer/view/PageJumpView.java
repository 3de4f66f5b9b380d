/*
 * Panel that turns typed page text into a page index and posts a position event from the current
 * page to that index.
 */
package com.taldaro.viewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.event.VideoArgs;
import com.taldaro.viewer.res.R;

public abstract class PageJumpView extends PanelLayout {

  public PageJumpView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  protected boolean goToPage(String inname) {
    boolean success = false;

    try {
      int query = Integer.parseInt(inname);
      // Typing 1 with beginningPage 3 gives max(0, 0) = 0, then 0 + 2 = 2. Typing 0 or a negative
      // number clamps to the first page the same way.
      query = Math.max(query - 1, 0); // zero-based index
      query = query + (BookConfig.beginningPage - 1);

      // Only the upper bound is checked. An index at or past totalPages shows a toast and returns
      // false.
      if (query < BookConfig.totalPages) {
        int previous = PageCache.getInstance(getContext()).getCurrentPage();
        int destination = query;

        EventBus.post(new VideoArgs.VideoPosition(destination, previous));
        success = true;
      } else {
        Toast.makeText(getContext(), R.string.page_out_of_range, Toast.LENGTH_LONG).show();
      }

    } catch (NumberFormatException e) {
      // Non-numeric or empty text lands here and also returns false.
      Toast.makeText(getContext(), R.string.invalid_page_number,
          Toast.LENGTH_LONG).show();
    }

    return success;
  }
}
