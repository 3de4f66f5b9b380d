/*
 * Tracks which pages of one book a user views in a reading session and keeps that set in shared
 * preferences, keyed by view mode, book id and user key. It also reports study time and stage
 * completion when reading ends. The constructor picks the mode from the blind-mode flag, starts
 * the clock, loads the saved set when book.s2c (mode 2) or book.s3c (mode 3) is zero, and
 * registers on the event bus. While tracking, page-change events add pages to the set.
 * finishReading saves the set, reports completion at 90 percent or more, and unregisters to
 * balance the constructor's register.
 */
package com.taldaro.viewer.analysis;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.squareup.otto.Subscribe;

import com.belsalin.rest.response.dao.Book;
import com.belsalin.sync.word.StudyApi;
import com.taldaro.event.EventBus;
import com.taldaro.session.UserSession;
import com.taldaro.util.MathUtils;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.event.ViewerFlags;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public class PageReadAnalyzer {

	private static final String PREFS_NAME = "ReadAnalyzer";

	/**
	 * Compared with >=, so a reading at exactly 90 percent counts as complete.
	 */
	private static final int COMPLETE_PERCENT = 90;
	private static final int CLASS_HASH = PageReadAnalyzer.class.hashCode();

	/**
	 * Set to 2 when BookConfig.isBlindMode is true, otherwise 3; used in the preference key and
	 * passed to completeStage.
	 */
	private int mViewMode;
	private long mStartTime;
	/**
	 * True only when the constructor loaded a page set; otherwise viewedPages stays null, which is
	 * why every use of it is guarded by this flag.
	 */
	private boolean mIsTracking;

	public Book book;
	public String userKey;
	public Context context;
	public HashSet<Integer> viewedPages;

	public PageReadAnalyzer(Context context, Book book) {
		this.context = context;
		this.book = book;
		userKey = UserSession.getUserId(context);

		mViewMode = BookConfig.isBlindMode ? 2 : 3;
		mStartTime = System.currentTimeMillis();

		// The check looks only at the counter for the current mode: in blind mode only s2c matters
		// and s3c is ignored.
		if ((2 == mViewMode && 0 == book.s2c) || (3 == mViewMode && 0 == book.s3c)) {
			mIsTracking = true;
			viewedPages = loadPages(context, mViewMode, this.book.bid, userKey);
		}
		EventBus.register(this);
	}

	/**
	 * An empty or null string gives an empty set, and an entry that is not an integer is skipped
	 * after its stack trace prints. String.split drops trailing empty strings, so the trailing
	 * comma toCsv writes adds nothing: "3,4," parses to {3, 4}.
	 */
	private static HashSet<Integer> parsePages(String list) {
		HashSet<Integer> pages = new HashSet<>();
		if (!TextUtils.isEmpty(list)) {
			for (String page : list.split(",")) {
				if (null != page) {
					try {
						pages.add(Integer.parseInt(page));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return pages;
	}

	private static HashSet<Integer> loadPages(Context context, int mode, String bookID, String userKey) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String list = prefs.getString(prefKey(mode, bookID, userKey), "");
		return parsePages(list);
	}

	/**
	 * Joins mode, book id and user key, so mode 2, book "b1" and user "u9" give
	 * read_analyze_2_b1_u9.
	 */
	private static String prefKey(int mode, String bookID, String userKey) {
		return String.format(Locale.US, "read_analyze_%d_%s_%s", mode, bookID, userKey);
	}

	/**
	 * The page range start_page..end_page is inclusive, and integer division truncates: 45 viewed
	 * of 50 pages gives 90, and 44 gives 88.
	 */
	private int percentComplete() {
		int total = book.end_page - book.start_page + 1;
		return viewedPages.size() * 100 / total;
	}

	/**
	 * Delegates to clearPages with the decimal text of progress as the last argument.
	 */
	public static void reportElapsed(Context context, int mode, String bookID, long progress) {
		clearPages(context, mode, bookID, String.valueOf(progress));
	}

	/**
	 * The fourth argument fills the user-key slot of prefKey, so only the entry for that exact
	 * mode, book and key is removed.
	 */
	public static void clearPages(Context context, int mode, String bookID, String unused) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(prefKey(mode, bookID, unused));
		editor.apply();
	}

	/**
	 * Appends each non-null element followed by a comma, in HashSet iteration order: {3, 4}
	 * becomes "3,4," and an empty set becomes the empty string, the format parsePages reads back.
	 */
	private static String toCsv(HashSet<Integer> book) {
		Iterator<Integer> i = book.iterator();
		final StringBuilder builder = new StringBuilder();

		while (i != null && i.hasNext()) {
			Integer number = i.next();
			if (null != number) {
				builder.append(number);
				builder.append(",");
			}
		}
		return builder.toString();
	}

	private static void savePages(Context context, int mode, String bookID, String userKey, HashSet<Integer> pages) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(prefKey(mode, bookID, userKey), toCsv(pages));
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so a later loadPages in the same process sees the new list.
		editor.apply();
	}

	public void finishReading() {
		// Study time is reported on every finish, whether or not pages are tracked.
		StudyApi.updateStudyTime(context, book.bid, elapsedTime());

		if (mIsTracking) {
			// The set is saved before the completion check, so a partial reading carries over to
			// the next session with the same mode, book and user.
			savePages(context, mViewMode, book.bid, userKey, viewedPages);

			if (percentComplete() >= COMPLETE_PERCENT) {
				StudyApi.completeStage(context, CLASS_HASH, book.bid, mViewMode);
			}
		}
		EventBus.unregister(this);
	}

	public boolean isComplete() {
		return !mIsTracking || percentComplete() >= COMPLETE_PERCENT;
	}

	/**
	 * Wall-clock milliseconds since the constructor ran.
	 */
	public long elapsedTime() {
		return System.currentTimeMillis() - mStartTime;
	}

	/**
	 * pair.second is taken as the page, and pages outside start_page..end_page are ignored. When
	 * pair.first is 2 the next page is added as well: page 10 adds 10 and 11 if both lie in range.
	 */
	@Subscribe
	public void onPageChanged(ViewerFlags.IntPair pair) {
		if (mIsTracking) {
			if (MathUtils.isIntInRange(book.start_page, pair.second, book.end_page)) {
				viewedPages.add(pair.second);
			}
			// in two-page mode the facing page counts as viewed too
			if (2 == pair.first && MathUtils.isIntInRange(book.start_page, pair.second + 1, book.end_page)) {
				viewedPages.add(pair.second + 1);
			}
		}
	}
}
