/*
 * Stores one last-read page per book in the lastpage table through a single process-wide instance
 * that shares the inherited database handle. Every read and write builds its clause from the login
 * state, so a logged-in user's page is kept apart from rows written without a user. savePage
 * updates a matching row when one exists and inserts one otherwise.
 */
package com.taldaro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.taldaro.session.UserSession;

/** Data‑access object for the `lastpage` table using SqlWhere helper. */
public class LastPageDao extends BaseDbHelper {
  /* singleton */
  private static volatile LastPageDao instance;

  private LastPageDao(Context context) {
    super(context);
    this.context = context;
    // Set before any inherited helper runs, since each of them reads table.
    this.table = "lastpage";
  }

  /**
   * Double-checked locking over the volatile field; the first caller's context is kept for the
   * life of the process, and later arguments are ignored.
   */
  public static LastPageDao getInstance(Context context) {
    if (instance == null) {
      synchronized (LastPageDao.class) {
        if (instance == null) {
          instance = new LastPageDao(context);
        }
      }
    }
    return instance;
  }

  /* hook used by savePage() */
  private void updateByKey(String bid, ContentValues values) {
    String where;
    if (UserSession.isLoggedIn()) {
      where = SqlWhere.forUserBook(UserSession.getUserId(context), bid);
    } else {
      where = SqlWhere.forBook(bid);
    }
    updateValues(where, values);
  }

  /* queries */
  private int queryPage(String where) {
    int page = 0;
    Cursor cursor = null;
    try {
      String[] select =
              new String[] {
                      "page",
              };
      cursor = getDatabase().query("lastpage", select, where, null, null, null, null);
      // Only the first matching row is read; when there is no row or an error, the result stays 0,
      // which callers cannot tell apart from a saved page 0.
      if (cursor != null && cursor.moveToNext()) {
        page = cursor.getInt(0);
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
    } finally {
      closeCursor(cursor);
    }
    return page;
  }

  /* public API */
  public int getPage(String bid) {
    String where;
    if (UserSession.isLoggedIn()) {
      String uid = UserSession.getUserId(context);
      where = SqlWhere.forUserBook(uid, bid);
    } else {
      where = SqlWhere.forBook(bid);
    }
    return queryPage(where);
  }

  /**
   * Inserts without checking for an existing row; a key conflict makes insertValues return false,
   * and that result is ignored here.
   */
  public void insertPage(String bid, int page) {
    ContentValues values = new ContentValues();
    if (UserSession.isLoggedIn()) {
      String uid = UserSession.getUserId(context);
      values.put("uid", uid);
    }
    values.put("bid", bid);
    values.put("page", page);
    insertValues(values);
  }

  public void savePage(String bid, int page) {
    ContentValues values = new ContentValues();
    if (UserSession.isLoggedIn()) {
      String uid = UserSession.getUserId(context);
      values.put("uid", uid);
    }
    values.put("bid", bid);
    values.put("page", page);
    // The existence check comes first because the key does not stop duplicate rows when uid is
    // NULL; the update rewrites uid and bid with the values they already match.
    if (exists(bid)) {
      updateByKey(bid, values);
    } else {
      insertValues(values);
    }
  }
}
