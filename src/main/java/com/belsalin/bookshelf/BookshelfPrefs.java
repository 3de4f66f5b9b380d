/*
 * Keeps the bookshelf's display settings (view type, sort option, series, level and a timestamp)
 * in one SharedPreferences file, through static getters and setters that share a lazily created
 * handle. refreshBooks reads those settings together with the cached book lists on a background
 * thread, then posts the combined LibraryState to the EventBus. startDownload gates a download on
 * a URL, network availability and, on mobile data, a confirmation dialog, then hands off to
 * downloadBook.
 */
package com.belsalin.bookshelf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.belsalin.dialog.InfoDialog;
import com.belsalin.event.LibraryModels;
import com.belsalin.rest.response.dao.Book;
import com.belsalin.rest.response.dao.Level;
import com.belsalin.rest.response.dao.Series;
import com.belsalin.util.BookDownloadTask;
import com.taldaro.brc.R;
import com.taldaro.device.NetworkUtils;
import com.taldaro.event.EventBus;
import com.taldaro.event.Events;

import java.util.ArrayList;

public class BookshelfPrefs {
	/**
	 * Sort and view-type codes are stored as raw ints. Renumbering them would map previously saved
	 * choices to different options.
	 */
	public static final int SORT_BY_TITLE = 1;
	public static final int SORT_BY_RECENT = 2;
	public static final int SORT_BY_AUTHOR = 3;
	public static final int SORT_BY_PROGRESS = 4;

	public static final int VIEW_TYPE_LIST = 1;
	public static final int VIEW_TYPE_GRID = 2;
	public static final int VIEW_TYPE_COMPACT = 3;
	public static final int SERIES_NONE = 0;

	/**
	 * ONE_DAY_MS works out to 86,400,000, which still fits in an int.
	 */
	public static final int ONE_SECOND_MS = 1000;
	public static final int ONE_MINUTE_MS = 60 * ONE_SECOND_MS;
	private static final int ONE_HOUR_MS = 60 * ONE_MINUTE_MS;
	public static final int THREE_MINUTES_MS = 3 * ONE_MINUTE_MS;
	private static final int ONE_DAY_MS = 24 * ONE_HOUR_MS;
	private static final String PREFS_NAME = "bookshelf";
	private static final String KEY_VIEW_TYPE = "view_type";
	private static final String KEY_SORT_OPTION = "sort_option";
	private static final String KEY_SERIES = "series";
	private static final String KEY_LEVEL = "level";
	private static final String KEY_LEVEL_NAME = "levelName";
	private static final String KEY_TIMESTAMP = "timestamp";
	/**
	 * Created by whichever accessor runs first, from that caller's Context, and reused by all of
	 * them afterwards. Every accessor repeats the null check, so none depends on call order.
	 */
	private static SharedPreferences prefs;

	public static boolean hasDownloadUrl(Context context, Book book) {
		// True when either the zip URL or the XML URL is non-empty. Null and empty strings both
		// count as missing.
		return !TextUtils.isEmpty(book.content_zip_url) || !TextUtils.isEmpty(book.download_xml_url);
	}

	public static Level getLevel(Context context) {
		if (prefs == null) {
			prefs = context.getSharedPreferences(PREFS_NAME, 0);
		}
		// With nothing saved, this returns id -2 with a fixed name. setLevel writes both keys in
		// one edit, so the id and the name stay paired.
		return new Level(prefs.getInt(KEY_LEVEL, -2), prefs.getString(KEY_LEVEL_NAME, "全部"));
	}

	/**
	 * Rounds the remaining time up to whole days. 1.5 days ahead gives 2, 0.2 days ahead gives 1,
	 * and half a day in the past gives ceil(-0.5), which casts to 0. Longer past gaps give
	 * negative numbers.
	 */
	public static int daysUntil(long timestamp) {
		return (int) Math.ceil(((double) (timestamp - System.currentTimeMillis())) / ONE_DAY_MS);
	}

	public static int getSeries(Context context) {
		if (prefs == null) {
			prefs = context.getSharedPreferences(PREFS_NAME, 0);
		}
		return prefs.getInt(KEY_SERIES, Series.ID_ALL);
	}

	public static int getSortOption(Context context) {
		if (prefs == null) {
			prefs = context.getSharedPreferences(PREFS_NAME, 0);
		}
		return prefs.getInt(KEY_SORT_OPTION, SORT_BY_RECENT);
	}

	public static long getTimestamp(Context context) {
		if (prefs == null) {
			prefs = context.getSharedPreferences(PREFS_NAME, 0);
		}
		// 0 means no timestamp is saved; clearTimestamp writes this same value.
		return prefs.getLong(KEY_TIMESTAMP, 0);
	}

	public static int getViewType(Context context) {
		if (prefs == null) {
			prefs = context.getSharedPreferences(PREFS_NAME, 0);
		}
		// The list layout is used until setViewType stores another value.
		return prefs.getInt(KEY_VIEW_TYPE, VIEW_TYPE_LIST);
	}

	public static void clearTimestamp(Context context) {
		setTimestamp(context, 0);
	}

	public static void refreshBooks(final Context context, final boolean enabled) {
		// The preference reads and Book.cache run in doInBackground off the main thread.
		// onPostExecute then posts the result from the main thread.
		new AsyncTask<Void, Void, LibraryModels.LibraryState>() {
			protected LibraryModels.LibraryState doInBackground(Void... arg0) {
				LibraryModels.LibraryState libraryState = new LibraryModels.LibraryState();
				// Settings are placed into generic fields: view type into count, sort option into
				// position and series into page. Subscribers must read them under these names.
				libraryState.count = getViewType(context);
				libraryState.position = getSortOption(context);
				libraryState.page = getSeries(context);
				libraryState.level = getLevel(context);
				ArrayList<Book> books = Book.cache(context, false);
				// complete is true only when the non-recent cache holds at least one book.
				// Otherwise books and recentBooks are not filled here.
				libraryState.complete = books != null && books.size() > 0;
				libraryState.enabled = enabled;

				if (libraryState.complete) {
					// Refresh book library
					libraryState.books = BookListUtils.refreshBooksFromStore(context, books, true);
					// Refresh recent books
					libraryState.recentBooks = BookListUtils.refreshBooks(context, Book.cache(context, true));
				}
				libraryState.timestamp = getTimestamp(context);
				return libraryState;
			}

			@Override
			protected void onPostExecute(LibraryModels.LibraryState libraryState) {
				EventBus.post(libraryState);
			}
		}.execute();
	}

	public static void setLevel(Context context, Level level) {
		if (prefs == null) {
			prefs = context.getSharedPreferences(PREFS_NAME, 0);
		}
		// apply() updates the in-memory values at once and writes to disk asynchronously, so a
		// getter called right after already sees the new level.
		prefs.edit().putInt(KEY_LEVEL, level.id).putString(KEY_LEVEL_NAME, level.title).apply();
	}

	public static void setSeries(Context context, int series) {
		if (prefs == null) {
			prefs = context.getSharedPreferences(PREFS_NAME, 0);
		}
		prefs.edit().putInt(KEY_SERIES, series).apply();
	}

	public static void setSortOption(Context context, int sort) {
		if (prefs == null) {
			prefs = context.getSharedPreferences(PREFS_NAME, 0);
		}
		prefs.edit().putInt(KEY_SORT_OPTION, sort).apply();
	}

	public static void setTimestamp(Context context, long timestamp) {
		if (prefs == null) {
			prefs = context.getSharedPreferences(PREFS_NAME, 0);
		}
		prefs.edit().putLong(KEY_TIMESTAMP, timestamp).apply();
	}

	public static void setViewType(Context context, int type) {
		if (prefs == null) {
			prefs = context.getSharedPreferences(PREFS_NAME, 0);
		}
		prefs.edit().putInt(KEY_VIEW_TYPE, type).apply();
	}

	/**
	 * With background true, this runs BookDownloadTask. Otherwise it posts an
	 * Events.Errors.Failure carrying the book's item, and a book without an item is first passed
	 * through BookListUtils.refreshBook.
	 */
	public static void downloadBook(final Context context, final Book book, boolean background) {
		if (background) {
			new BookDownloadTask(context, book).execute();
		} else {
			Book bookWithUrl = book.item == null ? BookListUtils.refreshBook(context, book) : book;
			EventBus.post(new Events.Errors.Failure(bookWithUrl.item));
		}
	}

	public static void startDownload(final Context context, final Book book, final boolean background) {
		// The checks run in order. A missing URL shows a toast and no network shows an info
		// dialog. Mobile data asks for confirmation, and any other connected type downloads
		// directly.
		if (!hasDownloadUrl(context, book)) {
			Toast.makeText(context, R.string.alert_download_url_not_found, Toast.LENGTH_LONG).show();
		} else if (!NetworkUtils.isNetworkAvailable(context)) {
			// Network is not connected
			InfoDialog.InfoDialogShower.showRes(context, R.string.offline_download_require_network);
		} else if (NetworkUtils.getNetworkType(context) == NetworkUtils.NetworkType.MOBILE) {
			// Show confirmation dialog when mobile network is connected
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(true);
			builder.setMessage(R.string.recommend_wifi_connection);
			// The lambda captures the same context, book and background flag, so confirming
			// behaves exactly like the direct branch.
			builder.setPositiveButton(R.string.download, (dialogInterface, i) -> downloadBook(context, book, background));
			builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss());
			builder.show();
		} else {
			downloadBook(context, book, background);
		}
	}

	public static String getIndentSpaces() {
		// Three HTML non-breaking-space entities, for text rendered as HTML where plain spaces
		// would collapse.
		return "&nbsp;&nbsp;&nbsp;";
	}
}
