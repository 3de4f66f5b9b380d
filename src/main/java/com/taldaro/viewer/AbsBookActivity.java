/*
 * Base activity that loads the book named in the launch intent into BookConfig, restores the last
 * read page into the shared PageCache, and on pause saves the page position, the last-read book
 * and the pages per view. Static fields record whether a book activity is alive, which instance it
 * is, and whether the previous instance was destroyed without finishing. A recreated instance uses
 * that last flag to skip the intent's start page and page limit. Subclasses supply
 * applyPagingAnimation, which runs when the paging animation preference changes while the listener
 * is registered.
 */
package com.taldaro.viewer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.taldaro.database.DownloadDao;
import com.taldaro.database.LastPageDao;
import com.taldaro.tracking.Reporter;
import com.taldaro.viewer.cache.BitmapLoader;
import com.taldaro.viewer.cache.PageBitmapCache;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.quiz.util.QuizOverlay;
import com.taldaro.viewer.video.VideoHistory;

/**
 * Shared lifecycle logic for book viewer activities.
 *
 * Manages: book config, reporting, page cache, preference listener, and
 * activity-level singleton tracking (current activity, config-change flag).
 */
public abstract class AbsBookActivity extends AppCompatActivity {

  private static final String PAGE_PER_VIEW_KEY = "page_per_view";
  private static final String PAGING_ANIMATION_KEY = "paging_animation";

  /** @return true if the last book activity was destroyed without finishing and is being recreated. */
  public static boolean isConfigChanging() {
    return configChanging;
  }

  /** @return true while a book activity exists (between onCreate and onDestroy). */
  public static boolean isActive() {
    return isActive;
  }

  public static void finishCurrentActivity() {
    // Does nothing when no book activity is alive, because onDestroy clears currentActivity.
    if (currentActivity != null) {
      currentActivity.finish();
    }
  }

  private static boolean configChanging = false;
  private static boolean isActive = false;
  private static AppCompatActivity currentActivity;

  private PageCache pager;

  /**
   * Kept in a field so the same listener instance goes to both register and unregister;
   * SharedPreferences holds registered listeners only weakly, so the field also keeps the listener
   * reachable.
   */
  private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = this::onPagingPreferenceChanged;

  private void onPagingPreferenceChanged(SharedPreferences sp, String key) {
    // Only the paging animation key is handled, and the cached page bitmaps are released before
    // the new animation type is applied.
    if (PAGING_ANIMATION_KEY.equals(key)) {
      PageBitmapCache.release();
      applyPagingAnimation(getPagingAnimationType());
    }
  }

  protected abstract void applyPagingAnimation(int pagingAnimationType);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    final Intent launchIntent = getIntent();
    final String bookFolderId = launchIntent.getStringExtra("book_base_dir");
    final String bid = launchIntent.getStringExtra("bid");
    final int maxPage = launchIntent.getIntExtra("max_page", -1);
    final int startPage = launchIntent.getIntExtra("start_page", -1);

    // The book is reloaded only when the intent names a different book than the one already in
    // BookConfig; a missing folder or id extra keeps the current book.
    if (bookFolderId != null && bid != null && !bid.equals(BookConfig.bookId)) {
      BookConfig.openBook(this, bookFolderId, bid);
    }
    // Must be set before storeCurrentPage and getSavedPage below, because the page key depends on
    // blind mode.
    final boolean isBlindMode = launchIntent.getBooleanExtra("blind_mode", false);
    BookConfig.isBlindMode = isBlindMode;
    // Skipped when the activity is recreated after a configuration change, so the intent's start
    // page does not overwrite the page the reader has reached since launch.
    if (startPage != -1 && !configChanging) {
      storeCurrentPage(startPage);
    }
    // The page limit follows the same rule; setPageLimit stores maxPage plus one.
    if (maxPage != -1 && !configChanging) {
      BookConfig.setPageLimit(maxPage);
    }

    BookConfig.applyOrientation(this);
    QuizOverlay.markHidden();
    super.onCreate(savedInstanceState);

    // Analytics
    Reporter.trackEvent(this, BookConfig.bookId, BookConfig.bookTitle);

    // Init pager
    pager = PageCache.getInstance(this);
    // Restores the page saved under getBookKey, so blind and normal reading keep separate
    // positions.
    pager.setCurrentPage(getSavedPage());

    isActive = true;
    currentActivity = this;

    registerPreferenceListener();
  }

  protected void registerPreferenceListener() {
    if (preferenceListener != null) {
      PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(preferenceListener);
    }
  }

  protected int getSavedPagePerView() {
    return PreferenceManager.getDefaultSharedPreferences(this).getInt(PAGE_PER_VIEW_KEY, 2);
  }

  protected int getSavedPage() {
    return LastPageDao.getInstance(this).getPage(getBookKey());
  }

  protected int getPagingAnimationType() {
    int type = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PAGING_ANIMATION_KEY, false) ?
      BookConfig.PAGE_MODE_SINGLE :
      BookConfig.PAGE_MODE_DOUBLE;
    // A true preference gives PAGE_MODE_SINGLE (1000) and false gives PAGE_MODE_DOUBLE (1001);
    // when the pager reports layout mode 2, the result is 1001 whatever the preference.
    return pager == null || pager.getLayoutMode() != 2 ? type : 1001;
  }

  protected String getBookKey() {
    // Blind mode stores its page under a separate key, e.g. book id B12 becomes B12BLIND.
    return BookConfig.isBlindMode ? BookConfig.bookId + "BLIND" : BookConfig.bookId;
  }

  protected void savePagePerView() {
    // Falls back to 1 page per view when no pager exists.
    storePagePerView(pager != null ? pager.getPageStep() : 1);
  }

  protected void storePagePerView(int pagePerView) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
    editor.putInt(PAGE_PER_VIEW_KEY, pagePerView);
    editor.apply();
  }

  protected void saveCurrentPage() {
    // Saves page 0 when there is no pager; nothing is written while no book is loaded.
    int currentPage = pager != null ? pager.getCurrentPage() : 0;
    if (BookConfig.bookId != null) {
      LastPageDao.getInstance(this).savePage(getBookKey(), currentPage);
    }
  }

  protected void storeCurrentPage(int page) {
    if (BookConfig.bookId != null) {
      LastPageDao.getInstance(this).savePage(getBookKey(), page);
    }
  }

  protected void applyPagePerView() {
    if (pager != null) {
      pager.initScreen(getSavedPagePerView());
    }
  }

  protected void unregisterPreferenceListener() {
    if (preferenceListener != null) {
      PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }
  }

  protected void saveLastBookKey() {
    DownloadDao.getInstance(this).markLastRead(BookConfig.bookId);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Reporter.stop(this);
    // Per-instance loaders and the preference listener are released on every destroy, including a
    // recreation.
    BitmapLoader.getInstance(this).release();
    PageCache.getInstance(this).release();
    unregisterPreferenceListener();
    // isFinishing separates a real exit, which also drops the page bitmaps and video history, from
    // a recreation; the next onCreate reads the flag written here.
    if (isFinishing()) {
      PageBitmapCache.release();
      VideoHistory.clearMemory();
      configChanging = false;
    } else {
      configChanging = true;
    }
    isActive = false;
    currentActivity = null;
  }

  @Override
  public void onPause() {
    super.onPause();
    saveCurrentPage();
    saveLastBookKey();
    // Pages per view is saved only while the pager shows double pages.
    if (pager != null && pager.isDoublePage()) {
      savePagePerView();
    }
  }

}
