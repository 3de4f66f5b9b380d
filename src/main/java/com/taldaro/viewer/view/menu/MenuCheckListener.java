/*
 * Handles the bookmark check boxes of the viewer menu, mapping each box to a page of the current
 * spread and adding or deleting that page's bookmark when it is tapped. configureCheckBoxes shows
 * and wires the boxes for the layout mode and spread type, and refreshChecks sets their checked
 * state from the bookmark store. onClick works out from PageCache which page a box stands for,
 * then applyToggle writes the change, posting a PageIndex event on the bus when a bookmark is
 * added. loadEntries, hasSetting and onSelectionChanged are protected or public hooks that
 * subclasses may override; onSelectionChanged is empty here.
 */
package com.taldaro.viewer.view.menu;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.taldaro.database.BookmarkStore;
import com.taldaro.database.PhotoDao;
import com.taldaro.database.Photograph;
import com.taldaro.event.EventBus;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.event.PageIndexes;
import com.taldaro.viewer.res.R;

import java.util.ArrayList;

public class MenuCheckListener implements View.OnClickListener {

  private Context context;
  private CheckBox firstCheck;
  private CheckBox secondCheck;
  private CheckBox thirdCheck;
  private BookmarkStore preferences;
  private PageCache viewerState;

  public MenuCheckListener(Context context, View parent) {
    this.context = context;
    this.preferences = BookmarkStore.getInstance(context);
    this.viewerState = PageCache.getInstance(context);
    this.firstCheck = (CheckBox) parent.findViewById(R.id.function_bookmark_one_page);
    this.secondCheck = (CheckBox) parent.findViewById(R.id.function_bookmark_two_page);
    this.thirdCheck = (CheckBox) parent.findViewById(R.id.function_bookmark_three_page);
  }

  /**
   * Does nothing when the bookmark store instance is null.
   */
  protected void storeSetting(int page) {
    if (this.preferences != null) {
      this.preferences.addBookmark(BookConfig.bookId, page);
    }
  }

  protected void removeSetting(int page) {
    if (this.preferences != null) {
      this.preferences.deleteByBookPage(BookConfig.bookId, page);
    }
  }

  protected ArrayList<Photograph> loadEntries(int page) {
    return PhotoDao.getInstance(context).getPhotos(BookConfig.bookId, page);
  }

  protected boolean hasSetting(int page) {
    // Returns whatever PhotoDao.removeInvalidPhotos reports for this book and page.
    return PhotoDao.removeInvalidPhotos(context, BookConfig.bookId, page);
  }

  protected boolean isSettingEnabled(int page) {
    return preferences != null && preferences.existsForPage(BookConfig.bookId, page);
  }

  /**
   * Pages outside the valid range are ignored, and the event is posted only when a bookmark is
   * added, not when it is removed.
   */
  protected void applyToggle(int page, boolean enabled) {
    if (isValidPage(page)) {
      if (enabled) {
        storeSetting(page);
        EventBus.post(new PageIndexes.PageIndex(page));
      } else {
        removeSetting(page);
      }
    }
  }

  public void onSelectionChanged(int selectedPage, int layoutMode) {
  }

  /**
   * State 1 hides the second box and detaches this listener, so a hidden box cannot fire; state 2
   * restores both; any other value changes nothing.
   */
  public void updateVisibility(int state) {
    switch (state) {
      case 1:
        secondCheck.setOnClickListener(null);
        secondCheck.setVisibility(View.GONE);
        break;
      case 2:
        secondCheck.setOnClickListener(this);
        secondCheck.setVisibility(View.VISIBLE);
        break;
    }
  }

  public void refreshChecks(int pageIndex) {
    int layoutMode = viewerState.getLayoutMode();
    // Layout mode 1 shows a single page, so only the first check box applies.
    if (layoutMode == 1) {
      firstCheck.setChecked(isSettingEnabled(pageIndex));
    }
    else if (viewerState.isStepOne()) {
      // In step-one mode the third box reflects the given page index.
      thirdCheck.setChecked(isSettingEnabled(pageIndex));
    } else {
      // In spread mode the given index is unused, and both pages come from PageCache instead.
      int aligned = viewerState.getAlignedCurrent();
      int next = viewerState.getNextPage();

      // An invalid page short-circuits to unchecked without querying the store.
      secondCheck.setChecked(isValidPage(aligned) && isSettingEnabled(aligned));
      thirdCheck.setChecked(isValidPage(next) && isSettingEnabled(next));
    }
  }

  /**
   * Zero-based: with totalPages 10, valid pages are 0 to 9.
   */
  protected boolean isValidPage(int page) {
    return page >= 0 && page < BookConfig.totalPages;
  }

  @Override public void onClick(View view) {
    // The box's checked state after the tap; a view that is not a CompoundButton counts as
    // unchecked and so leads to removal.
    boolean enabled = view instanceof CompoundButton && ((CompoundButton) view).isChecked();
    int id = view.getId();
    if (id == R.id.function_bookmark_one_page) {
      applyToggle(viewerState.getCurrentPage(), enabled);
    }
    else if (id == R.id.function_bookmark_two_page) {
      applyToggle(viewerState.getAlignedCurrent(), enabled);
    }
    else if (id == R.id.function_bookmark_three_page) {
      // The third box means the current page in step-one mode and the following page otherwise,
      // matching refreshChecks.
      if (viewerState.isStepOne()) {
        applyToggle(viewerState.getCurrentPage(), enabled);
      }
      else {
        applyToggle(viewerState.getNextPage(), enabled);
      }
    }
    else if(id == R.id.function_bookmark_select) {
      onSelectionChanged(viewerState.getCurrentPage(), viewerState.getLayoutMode());
    }
  }

  /**
   * Layout mode 1 shows only the first box. Other modes always show the third box and show the
   * second only for a double spread. The listener is removed whenever a box is hidden.
   */
  public void configureCheckBoxes(int layoutMode) {
    if (layoutMode == 1) {
      secondCheck.setOnClickListener(null);
      secondCheck.setVisibility(View.GONE);
      thirdCheck.setOnClickListener(null);
      thirdCheck.setVisibility(View.GONE);
      firstCheck.setOnClickListener(this);
      firstCheck.setVisibility(View.VISIBLE);
    }
    else {
      firstCheck.setOnClickListener(null);
      firstCheck.setVisibility(View.GONE);

      thirdCheck.setOnClickListener(this);
      thirdCheck.setVisibility(View.VISIBLE);

      secondCheck.setOnClickListener(viewerState.isDoubleSpread() ? this : null);
      secondCheck.setVisibility(viewerState.isDoubleSpread() ? View.VISIBLE : View.GONE);
    }

  }
}
