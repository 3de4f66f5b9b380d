package com.taldaro.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.taldaro.database.DownloadDao;
import com.taldaro.device.NetworkUtils;
import com.taldaro.session.UserSession;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Orchestrates full sync operations: downloads remote metadata, compares ETags,
 * and uploads local drawings and meta JSON to S3.
 *
 * <h3>Threading</h3>
 * {@link #syncInBackground} runs its network work on a new thread. Status codes are
 * delivered to the listener through a {@link Handler} via {@link #sendStatus(int)}.
 */
public class SyncManager {

	/** Sync operation started. */
	public static final int MSG_START   = 100;
	/** All resources synced successfully. */
	public static final int MSG_SUCCESS = 200;
	/** One or more resources failed to sync. */
	public static final int MSG_FAILURE = 300;

	/** Optional callback for sync start/success/failure events. */
	private static SyncCallback listener;

	/** Dispatcher for sync status callbacks. */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler is created with the no-argument constructor, so it runs on the looper of
			// the thread that first loads this class. Messages that arrive with no listener are
			// dropped, and unknown codes are ignored.
			if (listener != null) {
				switch (msg.what) {
					case MSG_START:
						listener.onStart();
						break;
					case MSG_SUCCESS:
						listener.onSuccess();
						break;
					case MSG_FAILURE:
						listener.onFailure();
						break;
					default:
						break;
				}
			}
		}
	};

	/**
	 * Apply the remote notes and the remote drawings to the local DB using
	 * {@link SyncPrefs#MODE_MERGE}. Safe to call when either object is null — the
	 * missing side is skipped.
	 */
	private static void mergeRemote(Context context, String userId, String bookId, S3Object jsonObject, S3Object s3Object) {
		// Notes are merged before drawings. Each side is skipped when its object is null.
		if (jsonObject != null) {
			JSONObject json = NoteJson.readJsonObject(jsonObject.getObjectContent());
			NoteSync.applyRemoteState(context, userId, bookId, json, SyncPrefs.MODE_MERGE);
		}

		if (s3Object != null) {
			JSONObject json = NoteJson.readJsonObject(s3Object.getObjectContent());
			DrawingSync.applyDrawings(context, userId, bookId, json, SyncPrefs.MODE_MERGE, false);
		}
	}

	/**
	 * Return {@code true} if the remote object's ETag matches the one stored locally.
	 * Returns {@code false} when the object or its metadata is missing or the ETags differ.
	 * The remote ETag is also recorded in {@link EtagCache}.
	 *
	 * @param s3Object The remote S3 object for the book (nullable).
	 */
	private static boolean isUpToDate(Context context, S3Object s3Object, String userId, String bookId) {
		// The default of false covers a missing object, missing metadata or a null ETag. The
		// comparison ignores case, and a stored null ETag never matches.
		boolean identical = false;

		if (s3Object != null && s3Object.getObjectMetadata() != null) {
			String tag = s3Object.getObjectMetadata().getETag();
			if (tag != null) {
				identical = tag.equalsIgnoreCase(SyncPrefs.getEtag(context, userId, bookId));
			}

			// Records the tag for this key whether or not it matched, even when the tag is null.
			EtagCache.putEtag(s3Object.getKey(), tag);
		}

		return identical;
	}

	/** Upload the drawing scratch pad and meta JSON, then persist the returned ETag. */
	public static void uploadAndRecord(Context context, String userId, String bookId) {
		// Returns with no upload and no change to the stored sync state.
		if (NetworkUtils.isRestricted(context)) {
			return;
		}

		String key = null;
		String etag = null;
		// One timestamp is used for both uploaded bodies and for the stored sync state.
		long timestamp = System.currentTimeMillis();

		try {
			JSONObject drawingJson = PenJson.buildDrawingJson(context, bookId, timestamp);
			if (drawingJson != null) {
				File scratchPad = S3Helper.writeTempFile(drawingJson);
				// An empty or uncreated file is skipped. The drawing upload never affects the
				// recorded ETag.
				if (scratchPad != null && scratchPad.length() > 0) {
					S3Helper.getClient().putObject(S3Helper.createDrawingUpload(context, userId, bookId, scratchPad));
					scratchPad.delete();
				}
			}

			File json = S3Helper.writeTempFile(NoteJson.buildBackupJson(context, bookId, timestamp));
			if (json != null && json.length() > 0) {
				PutObjectRequest objectRequest = S3Helper.createJsonUpload(context, userId, bookId, json);
				PutObjectResult result = S3Helper.getClient().putObject(objectRequest);
				// Only the JSON upload supplies the key and the ETag that mark the book as synced.
				key = objectRequest.getKey();
				etag = result.getETag();
				json.delete();
			}
		} catch (AmazonClientException e) {
			e.printStackTrace();
		} finally {
			// Runs even when an upload failed and stores a null ETag, which isUnsynced then
			// reports.
			SyncPrefs.saveSyncState(context, userId, bookId, timestamp, etag);
			EtagCache.putEtag(key, etag);
		}
	}

	/** Send a sync status code to the listener. */
	public static void sendStatus(int what) {
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}

	/** Register a listener for sync lifecycle events. */
	public static void setListener(SyncCallback callback) {
		listener = callback;
	}

	/**
	 * Check the remote backup before downloading, on a new thread.
	 * Downloads and merges remote state only when the remote object does not match
	 * the cached state, then uploads the local state.
	 *
	 * @param context  Caller context.
	 * @param userId   Current user ID.
	 * @param bookId   Book to sync.
	 */
	public static void syncInBackground(final Context context, final String userId, final String bookId) {
		// Each call starts a new thread. The final status checks every downloaded book, not just
		// this one.
		new Thread(() -> {
			if (!NetworkUtils.isNetworkAvailable(context)) {
				sendStatus(MSG_FAILURE);
				// Offline: records the attempt with a null ETag, so the book counts as unsynced.
				SyncPrefs.saveSyncState(context, userId, bookId, System.currentTimeMillis(), null);
				return;
			}

			// Step 0 Send MSG_START
			sendStatus(MSG_START);

			// Step 1 Download remote status
			S3Object remoteSummary = S3Helper.getJsonObject(context, userId, bookId);

			// Step 2 Compare cached & remote summary
			if (EtagCache.matchesS3Object(remoteSummary)) {
				// remote matches cached state
				IOUtils.closeQuietly(remoteSummary);
				uploadAndRecord(context, userId, bookId);
			} else {
				// remote differs from cached state
				S3Object remoteDrawings = S3Helper.getDrawingObject(context, userId, bookId);
				// The remote side changed or was not found: merge remote notes and drawings first,
				// so the upload that follows is built after the merge.
				mergeRemote(context, userId, bookId, remoteSummary, remoteDrawings);
				uploadAndRecord(context, userId, bookId);
			}

			// Step 3 Send MSG_SUCCESS or MSG_FAILURE
			sendStatus(allAssetsSynced(context) ? MSG_SUCCESS : MSG_FAILURE);
		}).start();
	}

	/**
	 * Download remote drawings from S3 and apply them locally using
	 * {@link SyncPrefs#MODE_PRIMARY}.
	 *
	 * @param context  Caller context.
	 * @param userId   Current user ID.
	 * @param bookId   Book to apply.
	 */
	public static void applyRemoteSnapshot(Context context, String userId, String bookId) {
		// Applies drawings with MODE_PRIMARY and the last flag set to true, unlike the merge path.
		S3Object s3Object = S3Helper.getDrawingObject(context, userId, bookId);
		if (s3Object != null) {
			JSONObject json = NoteJson.readJsonObject(s3Object.getObjectContent());
			if (json != null) {
				DrawingSync.applyDrawings(context, userId, bookId, json, SyncPrefs.MODE_PRIMARY, true);
			}
		}
	}

	/**
	 * Download the backup JSON from S3 and apply it locally using
	 * {@link SyncPrefs#MODE_PRIMARY}.
	 *
	 * @param context  Caller context.
	 * @param userId   Current user ID.
	 * @param bookId   Book to apply.
	 */
	public static void restoreLocalSnapshot(Context context, String userId, String bookId) {
		// A missing object or unreadable JSON leaves the local state unchanged.
		S3Object local = S3Helper.getJsonObject(context, userId, bookId);
		if (local != null) {
			JSONObject json = NoteJson.readJsonObject(local.getObjectContent());
			if (json != null) {
				NoteSync.applyRemoteState(context, userId, bookId, json, SyncPrefs.MODE_PRIMARY);
			}
		}
	}

	/** Return {@code false} if any downloaded book has a sync timestamp without a recorded ETag. */
	public static boolean allAssetsSynced(Context context) {
		// A book fails only after a recorded attempt that left no ETag, so books never synced
		// pass. A null or empty id list returns true.
		ArrayList<String> ids = DownloadDao.getInstance(context).getDownloadIds();
		String userId = UserSession.getUserId(context);
		if (ids != null && ids.size() > 0) {
			for (String id : ids) {
				if (SyncPrefs.isUnsynced(context, userId, id)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Return {@code true} if sync is needed: the device is online and the remote
	 * JSON object is missing or its ETag differs from the one stored locally.
	 *
	 * @param context Caller context.
	 * @param userId  Current user ID.
	 * @param bookId  Book identifier to check.
	 */
	public static boolean needsSync(Context context, String userId, String bookId) {
		// Offline reports that no sync is needed, rather than an error.
		if (!NetworkUtils.isNetworkAvailable(context)) {
			return false;
		}

		S3Object jsonObject = S3Helper.getJsonObject(context, userId, bookId);
		// Also refreshes EtagCache for this key through isUpToDate.
		boolean upToDate = isUpToDate(context, jsonObject, userId, bookId);
		IOUtils.closeQuietly(jsonObject);
		return !upToDate;
	}

}
