/*
 * Applies a remote annotation JSON document (last page, bookmarks, text, answer and audio notes,
 * quiz answers) to a book's local annotation store. applyRemoteState reads each optional section,
 * settles the effective mode from the etag and timestamps, then runs one apply step per section in
 * a fixed order. Each list step fills an in-memory map from remote data, local data or both, in an
 * order set by the mode, and hands the map's values to a BookAnnotationDao replace call.
 */
package com.taldaro.sync;

import android.content.Context;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.taldaro.database.BookAnnotationDao;
import com.taldaro.database.LastPageDao;
import com.taldaro.database.Note;
import com.taldaro.database.QuizAnswer;
import com.taldaro.session.UserSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteSync extends SyncPrefs {

	public static void applyRemoteState(Context context, String userId, String bid, 
			JSONObject json, int mode) {
		try {
			// A missing last_page defaults to 1, which applyLastPage saves as page 0.
			int lastPage = 1;
			if (json.has("last_page")) {
				lastPage = json.getInt("last_page");
			}
			JSONArray bookmarks = null;
			if (json.has("bookmarks")) {
				bookmarks = json.getJSONArray("bookmarks");
			}
			JSONArray textNotes = null;
			if (json.has("text_notes")) {
				textNotes = json.getJSONArray("text_notes");
			}
			JSONArray answerNotes = null;
			if (json.has("answer_notes")) {
				answerNotes = json.getJSONArray("answer_notes");
			}
			JSONArray audioNotes = null;
			if (json.has("audio_notes")) {
				audioNotes = json.getJSONArray("audio_notes");
			}
			JSONArray answers = null;
			if (json.has("answers")) {
				answers = json.getJSONArray("answers");
			}

			// With no etag, a local timestamp newer than the remote one gives MODE_MERGE, and a
			// tie or an older local timestamp gives MODE_SECONDARY. The exception is a caller
			// asking for MODE_MERGE when no local timestamp (-1) exists.
			if (null == getEtag(context, userId, bid)) {
				long remoteTimeStamp = json.getLong("timestamp");
				long localTimeStamp = SyncPrefs.getSyncTimestamp(context, userId, bid);
				if (mode != SyncPrefs.MODE_MERGE || localTimeStamp != -1) {
					// no etag yet: the newer timestamp decides the mode
					mode = (localTimeStamp > remoteTimeStamp) ? SyncPrefs.MODE_MERGE : SyncPrefs.MODE_SECONDARY;
				}
			}

			// The steps commit one after another, so a JSON error or null value partway through
			// leaves the earlier sections written and the later ones untouched.
			applyLastPage(context, mode, bid, lastPage);
			applyBookmarks(context, mode, bid, bookmarks);
			applyTextNotes(context, mode, bid, textNotes);
			applyAnswerNotes(context, mode, bid, answerNotes);
			applyAudioNotes(context, mode, bid, audioNotes);
			applyAnswers(context, mode, bid, answers);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}


	private static void applyAnswerNotes(Context context, int mode, String bid, JSONArray json) throws JSONException {
		LongSparseArray<Note> notes = new LongSparseArray<Note>();
		String userId = UserSession.getUserId(context);
		// PRIMARY imports remote entries only and loads no local notes. SECONDARY loads local
		// first and imports remote second, so remote entries are written last; MERGE reverses
		// this, so local entries are written last. Any other mode still passes an empty collection
		// to the replace call.
		switch (mode) {
		case SyncPrefs.MODE_PRIMARY:
			NoteJson.importAnswerNotes(context, bid, notes, json);
			break;
		case SyncPrefs.MODE_SECONDARY:
			// The type value 3 here must match the one given to replaceNotes below so that both
			// calls address the same notes.
			BookAnnotationDao.getInstance(context).fillNoteMap(userId, bid, 3, notes);
			NoteJson.importAnswerNotes(context, bid, notes, json);
			break;
		case SyncPrefs.MODE_MERGE:
			NoteJson.importAnswerNotes(context, bid, notes, json);
			BookAnnotationDao.getInstance(context).fillNoteMap(userId, bid, 3, notes);
			break;
		default:
			break;
		}
		BookAnnotationDao.getInstance(context).replaceNotes(userId, bid, 3, ConvertUtils.longSparseValues(notes));
	}

	private static void applyAnswers(Context context, int mode, String bid, JSONArray json) throws JSONException {
		SparseArray<QuizAnswer> answers = new SparseArray<QuizAnswer>();
		String userId = UserSession.getUserId(context);
		switch (mode) {
		case SyncPrefs.MODE_PRIMARY:
			NoteJson.importQuizAnswers(bid, answers, json);
			break;
		case SyncPrefs.MODE_SECONDARY:
			BookAnnotationDao.getInstance(context).fillAnswers(userId, bid, answers);
			NoteJson.importQuizAnswers(bid, answers, json);
			break;
		case SyncPrefs.MODE_MERGE:
			NoteJson.importQuizAnswers(bid, answers, json);
			BookAnnotationDao.getInstance(context).fillAnswers(userId, bid, answers);
			break;
		default:
			break;
		}
		BookAnnotationDao.getInstance(context).replaceAnswers(userId, bid, ConvertUtils.sparseValues(answers));
	}
	
	private static void applyBookmarks(Context context, int mode, String bid, JSONArray json) throws JSONException {
		SparseBooleanArray bookmarks = new SparseBooleanArray();
		String userId = UserSession.getUserId(context);
		switch (mode) {
		case SyncPrefs.MODE_PRIMARY:
			NoteJson.importBookmarks(bookmarks, json);
			break;
		case SyncPrefs.MODE_SECONDARY:
			BookAnnotationDao.getInstance(context).fillBookmarks(userId, bid, bookmarks);
			NoteJson.importBookmarks(bookmarks, json);
			break;
		case SyncPrefs.MODE_MERGE:
			NoteJson.importBookmarks(bookmarks, json);
			BookAnnotationDao.getInstance(context).fillBookmarks(userId, bid, bookmarks);
			break;
		default:
			break;
		}
		BookAnnotationDao.getInstance(context).replaceBookmarks(userId, bid, ConvertUtils.booleanKeys(bookmarks));
	}

	private static void applyLastPage(Context context, int mode, String bid, int lastPage) {
		switch (mode) {
		case SyncPrefs.MODE_PRIMARY:
		case SyncPrefs.MODE_SECONDARY:
			// MERGE leaves the local last page untouched; a remote "last_page" of 12 is saved as
			// 11.
			LastPageDao.getInstance(context).savePage(bid, lastPage-1);
			break;
		default:
			break;
		}
	}
	
	private static void applyTextNotes(Context context, int mode, String bid, JSONArray json) throws JSONException {
		LongSparseArray<Note> notes = new LongSparseArray<Note>();
		String userId = UserSession.getUserId(context);
		switch (mode) {
		case SyncPrefs.MODE_PRIMARY:
			NoteJson.importTextNotes(context, bid, notes, json);
			break;
		case SyncPrefs.MODE_SECONDARY:
			// Type value 1 is shared with replaceNotesOfType below; keep the two equal.
			BookAnnotationDao.getInstance(context).fillNoteMapById(userId, bid, 1, notes);
			NoteJson.importTextNotes(context, bid, notes, json);
			break;
		case SyncPrefs.MODE_MERGE:
			NoteJson.importTextNotes(context, bid, notes, json);
			BookAnnotationDao.getInstance(context).fillNoteMapById(userId, bid, 1, notes);
			break;
		default:
			break;
		}
		BookAnnotationDao.getInstance(context).replaceNotesOfType(userId, bid, 1, ConvertUtils.longSparseValues(notes));
	}
	
	private static void applyAudioNotes(Context context, int mode, String bid, JSONArray json) throws JSONException {
		LongSparseArray<Note> notes = new LongSparseArray<Note>();
		String userId = UserSession.getUserId(context);
		switch (mode) {
		case SyncPrefs.MODE_PRIMARY:
			NoteJson.importAudioNotes(context, bid, notes, json);
			break;
		case SyncPrefs.MODE_SECONDARY:
			// Type value 2 is shared with replaceSyncedNotes below; keep the two equal.
			BookAnnotationDao.getInstance(context).fillNoteMapByColumn(userId, bid, 2, notes);
			NoteJson.importAudioNotes(context, bid, notes, json);
			break;
		case SyncPrefs.MODE_MERGE:
			NoteJson.importAudioNotes(context, bid, notes, json);
			BookAnnotationDao.getInstance(context).fillNoteMapByColumn(userId, bid, 2, notes);
			break;
		default:
			break;
		}
		BookAnnotationDao.getInstance(context).replaceSyncedNotes(userId, bid, 2, ConvertUtils.longSparseValues(notes));
	}
}
