/*
 * Runs uploads and deletes of per-file audio recordings off the main thread and reports each
 * outcome through Callback2. Uploads post a multipart form to the endpoint read by init, so init
 * must run before any upload; deletes build an S3 delete request from the user, a book id and the
 * file id. The static pendingDeletes list is shared by both tasks: an upload adds its file id when
 * it is constructed, and a finished upload, a finished delete or a call to deleteAudio each remove
 * one entry, which is how a delete stops an earlier upload's callback from firing.
 */
package com.taldaro.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.taldaro.session.UserSession;
import com.taldaro.util.common.FormUploader;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.res.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioSync extends JsonKeys {

	/**
	 * A delete passes RESULT_OK or RESULT_ERROR; an upload passes whatever parseStatusCode
	 * returns, which can be any code the server sent.
	 */
	public interface Callback2 {
		void onResult(int result); 
	}
	
	public static final int RESULT_OK = 1;
	public static final int RESULT_NOT_FOUND = -1;
	public static final int RESULT_FAILED = -2;
	public static final int RESULT_ERROR = -10;
	
	public static final int MAX_PENDING = 50;
	
	private final static String AUDIO_KEY = "audio";

	private static String bucketName;

	
	private static final String USER_ID_KEY = "user_id";
	private static final String BID_KEY = "bid";
	private static final String CLIENT_KEY = "client";
	
	/**
	 * Holds file ids of uploads that have started and have not finished or been cleared by a
	 * delete; duplicates are kept, and each remove drops only one occurrence.
	 */
	private static ArrayList<Long> pendingDeletes = new ArrayList<Long>();
	
	public static class DeleteTask extends AsyncTask<Void, Void, Integer> {
		private Context context;
		private String audioKey;
		private String bid;
		private Callback2 callback;
		
		public DeleteTask(Context context, String bid, long fileId, Callback2 callback) {
			this.context = context;
			this.callback = callback;
			// audioKey stores the bid argument and bid stores fileId as a decimal string;
			// onPostExecute parses it back with Long.parseLong, so it must stay a plain number.
			this.audioKey = bid;
			this.bid = String.valueOf(fileId);
		}

		@Override
		protected Integer doInBackground(Void... args) {
			int result = AudioSync.RESULT_OK;
			try {
				String userId = UserSession.getUserId(context);
				DeleteObjectRequest req = S3Helper.createDeleteRequest(context, userId, audioKey, bid);
				S3Helper.getClient().deleteObject(req);
			} catch (AmazonClientException e) {
				result = AudioSync.RESULT_ERROR;
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			long fileId = Long.parseLong(bid);
			if (callback != null) {
				callback.onResult(result);
			}
			if (pendingDeletes != null) {
				// fileId is a long, so remove boxes it and removes by value rather than by index.
				pendingDeletes.remove(fileId);
			}
		}
	}
	
	public static void deleteAudio(Context context, String bid, long fileId) {
		AudioSync.deleteAudioWithCallback(context, bid, fileId, null);
		// The entry is dropped as soon as the delete is queued, so an upload of this file that is
		// still running finds its id gone and skips its callback.
		if (pendingDeletes != null) {
			pendingDeletes.remove(fileId);
		}
	}
	
	public static void deleteAudioWithCallback(Context context, String bid, long fileId, Callback2 callback) {
		new DeleteTask(context, bid, fileId, callback).execute();
	}
	

	public static class UploadTask extends AsyncTask<Void, Void, Integer> {
		private Callback2 callback;
		private String userId;
		private String bid, audioFile;
		private long fileId;
		private FormUploader uploader;
		private String client;

		public UploadTask(Context context, String bid, String file, long fileId, Callback2 callback) {
			this.callback = callback;
			this.fileId = fileId;
			this.bid = bid;
			this.audioFile = file;
			this.userId = UserSession.getUserId(context);
			this.client = context.getString(R.string.client_name);
			if (pendingDeletes != null) {
				// The id is added on the constructing thread before execute, so isPendingDelete is
				// already true when uploadAudio returns.
				pendingDeletes.add(fileId);
			}
		}

		@Override
		protected Integer doInBackground(Void... args) {
			uploader = new FormUploader(bucketName);
			uploader.addField(FILE_NAME_KEY, String.valueOf(fileId));
			uploader.addField(USER_ID_KEY, userId);
			uploader.addField(BID_KEY, bid);
			uploader.addField(CLIENT_KEY, client);
			uploader.addFile(AUDIO_KEY, audioFile);
			uploader.send();
			return parseStatusCode(uploader.response());
		}
		
		@Override
		protected void onPostExecute(Integer status) {
			if (callback != null && pendingDeletes != null) {
				// The callback fires only while the id is still listed; if a delete removed it in
				// the meantime, the upload result is dropped without a call.
				if (pendingDeletes.contains(fileId)) {
					callback.onResult(status);
				}
			}
			if (pendingDeletes != null) {
				pendingDeletes.remove(fileId);
			}
		}
	}
	
	public static int getPendingCount() {
		return pendingDeletes != null ? pendingDeletes.size() : 0;
	}
	
	/**
	 * Reads status.code from a response such as {"status":{"code":1}}, giving 1; an empty
	 * response, a missing key or bad JSON leaves RESULT_NOT_FOUND.
	 */
	private static int parseStatusCode(String json) {
		int code = AudioSync.RESULT_NOT_FOUND;
		try {
			if (!TextUtils.isEmpty(json)) {
				JSONObject jsonObject = new JSONObject(json);
				code = jsonObject.getJSONObject("status").getInt("code");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return code;
	}
	
	public static String getAudioPath(Context context, long fileId) {
		// The key uses BookConfig.bookId, the book currently set there, rather than a book id from
		// the caller, together with the client name from resources and the session user.
		String s3Key = S3Helper.audioKey(context.getString(R.string.client_name),
				UserSession.getUserId(context), BookConfig.bookId, String.valueOf(fileId)); 
		return S3Helper.presignUrl(s3Key);
	}
	
	public static boolean hasPendingDeletes() {
		return pendingDeletes != null && pendingDeletes.size() > 0;
	}
	
	public static boolean isPendingDelete(long fileId) {
		return pendingDeletes != null ? pendingDeletes.contains(fileId) : false;
	}
	

	public static void init(Context context) {
		bucketName = context.getResources().getString(R.string.audio_upload_url);
	}
	
	public static void uploadAudio(Context context, String bid, String audioFile, long fileId, Callback2 callback) {
		new UploadTask(context, bid, audioFile, fileId, callback).execute();
	}
	
	private final static String FILE_NAME_KEY = "file_name";
}
