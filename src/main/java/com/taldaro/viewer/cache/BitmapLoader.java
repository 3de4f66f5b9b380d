/*
 * Turns page requests posted as handler messages into background bitmap loads whose results go to
 * registered listeners. requestMessage and requestMessageDelayed put the page number in arg1.
 * handleMessage then does one of three things: it starts a LoadTask that reads the bitmap from the
 * PageCache, it forwards a changed page to the PageCache, or it cancels the current load and sets
 * the paused flag. That flag is shared with the tasks: results finishing while paused reach no
 * listener, and the next accepted load request clears it. After release both listener lists are
 * null, so adding or removing listeners does nothing.
 */
package com.taldaro.viewer.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.taldaro.viewer.BookConfig;

import java.util.ArrayList;

/**
 * Handler that processes page-bitmap loading requests sent as messages.
 *
 *  It receives messages via `requestMessage` or `requestMessageDelayed`,
 * notifies any `LoadStateListener` of page starts, selections and pauses,
 * and dispatches an `AsyncTask` to load the bitmap off the UI thread.
 * On completion the registered `BitmapListener`s receive the bitmap.
 * Page-change messages pass the page number on to the `PageCache`.
 *
 */
public class BitmapLoader extends Handler {
  /**
   * Called from handleMessage: onPageStart before each accepted load, onPageSelected on each page
   * change, onPaused after a pause.
   */
  public interface LoadStateListener {
    void onPageStart(int pageNumber);

    void onPageSelected(int pageNumber);

    void onPaused();
  }

  public interface BitmapListener {
    void onBitmapLoaded(int pageNumber, Bitmap bitmap);
  }

  public static final int MSG_LOAD_PAGE = 2001;
  public static final int MSG_PAGE_CHANGED = 2000;
  public static final int MSG_PAUSE = 1500;

  /**
   * Shared instance returned by getInstance; release sets it back to null so a later getInstance
   * builds a new loader.
   */
  private static BitmapLoader instance = null;

  private boolean paused = false;

  private PageCache pageSource = null;
  private ArrayList<LoadStateListener> stateListeners = null;
  private ArrayList<BitmapListener> bitmapListeners = null;

  /**
   * Each accepted load replaces this reference, so pause and release reach only the latest task;
   * earlier tasks still finish and deliver their results.
   */
  private LoadTask loadTask = null;

  private class LoadTask extends AsyncTask<Integer, Void, Void> {
    private int loadedPage;
    private Bitmap loadedBitmap;

    @Override
    protected Void doInBackground(Integer... params) {
      // Kept in a field so onPostExecute, which gets no arguments from this method, can report
      // which page the bitmap belongs to.
      loadedPage = params[0];
      loadedBitmap = pageSource.getBitmapForPage(loadedPage);
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);
      if (bitmapListeners == null) return;

      if (!paused) {
        for (BitmapListener listener : bitmapListeners) {
          listener.onBitmapLoaded(loadedPage, loadedBitmap);
        }
      }
    }
  }

  private BitmapLoader(Context context) {
    pageSource = PageCache.getInstance(context);
    stateListeners = new ArrayList<>();
    bitmapListeners = new ArrayList<>();
  }

  public static BitmapLoader getInstance(Context context) {
    if (instance == null) {
      synchronized (BitmapLoader.class) {
        instance = new BitmapLoader(context);
      }
    }
    return instance;
  }

  public void addBitmapListener(BitmapListener listener) {
    if (bitmapListeners != null && listener != null) {
      bitmapListeners.add(listener);
    }
  }

  public void addStateListener(LoadStateListener listener) {
    if (stateListeners != null && listener != null) {
      stateListeners.add(listener);
    }
  }

  public void release() {
    if (stateListeners != null) {
      stateListeners.clear();
      stateListeners = null;
    }

    if (bitmapListeners != null) {
      bitmapListeners.clear();
      bitmapListeners = null;
    }

    if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
      loadTask.cancel(true);
      loadTask = null;
    }

    if (instance != null) {
      // Drops queued and delayed messages so no request posted before release is handled
      // afterwards.
      instance.removeCallbacksAndMessages(null);
      instance = null;
    }
  }

  public void removeBitmapListener(BitmapListener listener) {
    if (bitmapListeners != null && listener != null) {
      bitmapListeners.remove(listener);
    }
  }

  @Override
  public void handleMessage(Message msg) {
    int currentPage = msg.arg1;
    switch (msg.what) {
      case MSG_LOAD_PAGE:
        // Pages at or past BookConfig.totalPages are dropped with no callbacks; with 10 pages,
        // page 10 is ignored.
        if (currentPage < BookConfig.totalPages) {
          if (stateListeners != null) {
            for (LoadStateListener listener : stateListeners) {
              listener.onPageStart(currentPage);
            }
          }
          loadTask = new LoadTask();
          loadTask.execute(currentPage);
          // Clearing the flag here also lets any earlier task that is still running deliver its
          // result.
          paused = false;
        }
        break;
      case MSG_PAGE_CHANGED:
        pageSource.setCurrentPage(currentPage);
        if (stateListeners != null) {
          for (LoadStateListener listener : stateListeners) {
            listener.onPageSelected(currentPage);
          }
        }
        break;
      case MSG_PAUSE:
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
          // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so this load reports
          // nothing; the paused flag also silences other tasks still running.
          loadTask.cancel(true);
        }
        paused = true;
        if (stateListeners != null) {
          for (LoadStateListener listener : stateListeners) {
            listener.onPaused();
          }
        }
        break;
    }
  }

  public void removeStateListener(LoadStateListener listener) {
    if (stateListeners != null && listener != null) {
      stateListeners.remove(listener);
    }
  }

  public void requestMessage(int msgType, int pageNumber) {
    // arg1 carries the page number read by handleMessage; arg2 is always 0.
    sendMessage(obtainMessage(msgType, pageNumber, 0));
  }

  public void requestMessageDelayed(int msgType, int pageNumber, int delayMillis) {
    sendMessageDelayed(obtainMessage(msgType, pageNumber, 0), delayMillis);
  }
}
