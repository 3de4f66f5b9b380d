/*
 * Applies a remote drawings JSON document to a book's local page drawings. applyDrawings settles
 * the effective mode and, in MODE_PRIMARY, first wipes the book's local drawings. It then hands
 * the pages to applyDrawingPages, which clears or keeps the page-notes directory and writes each
 * page's lines through applyDrawingLines into that page's cache file, recording the page in
 * DrawingDao.
 */
package com.taldaro.sync;

import android.content.Context;

import com.taldaro.StoragePaths;
import com.taldaro.database.DownloadDao;
import com.taldaro.database.DownloadItem;
import com.taldaro.database.DrawingDao;
import com.taldaro.util.file.DirectoryUtils;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.cache.CachePaths;
import com.taldaro.viewer.pen.CanvasStorage;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawingSync extends SyncPrefs {

	/**
	 * Deletes only the files directly inside the page-notes directory, not subfolders, then asks
	 * DrawingDao to delete by book.
	 */
	private static void deleteLocalDrawings(Context context, String bid) {
		// delete all pages
		DownloadItem item = DownloadDao.getInstance(context).getUserDownload(bid);
		String dir = BookConfig.getPageNotesDirFor(StoragePaths.buildItemPath(item.storage, item.bookId, item.xml));
		File splFolder = new File(dir);
		if (splFolder.exists()) {
			File[] files = splFolder.listFiles();
			for (File file: files) {
				if (file != null && file.exists()) file.delete();
			}
		}
		DrawingDao drawingDao = DrawingDao.getInstance(context);
		drawingDao.deleteByBook(bid);
	}

	public static void applyDrawings(Context context, String userId, String bid,
			JSONObject json, int mode, boolean introBook) {
		try {
			JSONArray drawings = null;
			if (json.has("drawings")) {
				drawings = json.getJSONArray("drawings");
			}
			// With no stored etag the timestamps decide: local 500 against remote 400 gives
			// MODE_MERGE, and 400 against 400 gives MODE_SECONDARY. The caller's mode survives
			// only when it is MODE_MERGE and the local timestamp is -1, so MODE_PRIMARY is reached
			// only once an etag exists. A missing "timestamp" throws, and nothing is applied.
			if (null == getEtag(context, userId, bid)) {
				long remoteTimeStamp = json.getLong("timestamp");
				long localTimeStamp = SyncPrefs.getSyncTimestamp(context, userId, bid);
				if (mode != SyncPrefs.MODE_MERGE || localTimeStamp != -1) {
					// no etag yet: the newer timestamp decides the mode
					mode = (localTimeStamp > remoteTimeStamp) ? SyncPrefs.MODE_MERGE
							: SyncPrefs.MODE_SECONDARY;
				}
			}
			if (SyncPrefs.MODE_PRIMARY == mode) {
				deleteLocalDrawings(context, bid);
			}
			// An absent or empty drawings array writes nothing, but in MODE_PRIMARY the local
			// drawings have already been deleted.
			if (drawings != null && drawings.length() > 0) {
				applyDrawingPages(context, mode, bid, drawings, introBook);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void applyDrawingLines(Context context, String itemPath, String bid,
			int page, JSONObject json, boolean introBook) throws JSONException {
		// A page object without "lines" produces no file and no DrawingDao entry.
		if (json != null && json.has("lines")) {
			String cacheFile = CachePaths.getBookPageFilePath(context, itemPath, page);
			ArrayList<CanvasStorage.LineInfo> lines = new ArrayList<CanvasStorage.LineInfo>();
			JSONArray lineArray = json.getJSONArray("lines");
			int size = lineArray.length();
			for (int idx=0; idx<size; idx++) {
				lines.add(new CanvasStorage.LineInfo(lineArray.getJSONObject(idx)));
			}
			CanvasStorage.saveDrawing(cacheFile, lines, introBook);
			DrawingDao.getInstance(context).savePage(bid, page);
		}
	}

	private static void applyDrawingPages(Context context, int mode,
			String bid, JSONArray json, boolean introBook) throws JSONException {
		DownloadItem item = DownloadDao.getInstance(context).getUserDownload(bid);
		String itemPath = StoragePaths.getItemPath(item);
		String splDir = BookConfig.getPageNotesDirFor(itemPath);
		int size = json.length();
		// The page-notes directory is cleared before any page is written, except in mode 103,
		// which keeps existing local pages.
		if (mode != SyncPrefs.MODE_MERGE) {
			DirectoryUtils.clearDirectory(splDir);
		}
		for (int idx=0; idx<size; idx++) {
			JSONObject obj = json.getJSONObject(idx);
			// Remote page numbers start at 1 and local indexes at 0, so "page": 1 is written as
			// page 0.
			int page = obj.getInt("page") - 1;
			switch (mode) {
			case SyncPrefs.MODE_PRIMARY:
				applyDrawingLines(context, itemPath, bid, page, obj, introBook);
				break;
			case SyncPrefs.MODE_SECONDARY:
				String cacheFile = CachePaths.getBookPageFilePath(context, itemPath, page);
				// The old cache file is deleted even when the remote page has no lines, so such a
				// page ends up with no drawing.
				DirectoryUtils.deleteFile(cacheFile);
				applyDrawingLines(context, itemPath, bid, page, obj, introBook);
				break;
			case SyncPrefs.MODE_MERGE:
				String xmlFile = CachePaths.getBookPageFilePath(context, itemPath, page);
				File file = new File(xmlFile);
				// In merge mode an existing local page file wins, and the remote page is ignored.
				if (!file.exists()) {
					applyDrawingLines(context, itemPath, bid, page, obj, introBook);	
				}
				break;
			// An unknown mode writes nothing, although the directory was already cleared above.
			default:
				break;
			}
		}
	}
}
