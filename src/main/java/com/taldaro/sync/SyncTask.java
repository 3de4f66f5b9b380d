/*
 * Works in the background through each id from DownloadDao.getDownloadIds that is marked unsynced.
 * For each book it fetches the remote notes and drawings JSON from S3, applies them through
 * NoteSync and DrawingSync when they are newer or came from another device, and then uploads and
 * records the local state. Progress goes out through SyncManager.sendStatus: 100 before the pass,
 * then 200 or 300 depending on allAssetsSynced.
 */
package com.taldaro.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.amazonaws.services.s3.model.S3Object;
import com.taldaro.database.DownloadDao;
import com.taldaro.session.UserSession;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncTask extends AsyncTask<Void, Void, Void> {

	private Context context;
	
	public SyncTask(Context context) {
		this.context = context;
	}

	private void syncBook(String userId, String bid) {
		try {
			S3Object textNotes = S3Helper.getJsonObject(context, userId, bid);
			S3Object drawing = S3Helper.getDrawingObject(context, userId, bid);
			// Both objects must exist; if either is missing, nothing is applied, but the finally
			// block still uploads.
			if (textNotes != null && drawing != null) {
				JSONObject textJson = NoteJson.readJsonObject(textNotes.getObjectContent());
				JSONObject drawingJson = NoteJson.readJsonObject(drawing.getObjectContent());
				long lastSync = SyncPrefs.getSyncTimestamp(context, userId, bid);
				long timestamp = JsonKeys.getTimestamp(textJson);
				// For example, remote 1500 after lastSync 1000 applies with mode 102. An equal or
				// older timestamp applies with mode 103 only when the document came from another
				// device; otherwise nothing is applied.
				if ( timestamp > lastSync) {
					NoteSync.applyRemoteState(context, userId, bid, textJson, 102);
					DrawingSync.applyDrawings(context, userId, bid, drawingJson, 102, false);
				} else if (!JsonKeys.isSameDevice(context, textJson)) {
					NoteSync.applyRemoteState(context, userId, bid, textJson, 103);
					DrawingSync.applyDrawings(context, userId, bid, drawingJson, 103, false);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including JSON errors, so local state is uploaded even when the
			// remote data could not be read.
			SyncManager.uploadAndRecord(context, userId, bid);
		}
	}
	
	@Override
	protected Void doInBackground(Void... args) {
		ArrayList<String> ebooks = DownloadDao.getInstance(context).getDownloadIds();
		String userId = UserSession.getUserId(context);
		if (ebooks != null && ebooks.size() > 0) {
			Iterator<String> iter = ebooks.iterator();
			while (iter != null && iter.hasNext()) {
				String bid = iter.next();
				if (bid != null) {
					if (SyncPrefs.isUnsynced(context, userId, bid)) {
						syncBook(userId, bid);
					}
				}
			}
		}
		return null;
	}

	@Override
	public void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (SyncManager.allAssetsSynced(context)) {
			SyncManager.sendStatus(200);
		} else {
			SyncManager.sendStatus(300);
		}
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		SyncManager.sendStatus(100);
	}

}
