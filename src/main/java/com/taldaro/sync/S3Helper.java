package com.taldaro.sync;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.HttpMethod;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.taldaro.util.crypto.Enigma;
import com.taldaro.viewer.res.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

/**
 * Thin wrapper around the AWS SDK {@link com.amazonaws.services.s3.AmazonS3} client.
 * <p>
 * Responsible for building S3 keys, creating typed upload/download requests, and
 * providing a lazy-initialised client instance configured for accelerated transfers.
 * </p>
 */
public class S3Helper {

	private static boolean sandbox;

	private static AmazonS3 client;
	/**
	 * Evaluated once at class load, from the sandbox value at that moment.
	 */
	private static Region region = sandbox ?
			Region.getRegion(Regions.AP_NORTHEAST_1) :
			Region.getRegion(Regions.EU_WEST_1);

	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;

	/**
	 * Selects the key group that supplies the bucket name and credentials. It is read each time a
	 * request is built.
	 */
	private static int keyMode = MODE_ONE;

	/** Return (or lazily create) the shared {@link AmazonS3} client instance. */
	public static AmazonS3 getClient() {
		// Built once with the keyMode current at that moment. A later setMode changes the bucket
		// used in requests but not these credentials.
		if (client == null) {
			BasicAWSCredentials basicCredentials = new BasicAWSCredentials(
					Enigma.decodeWithKey(7, keyMode), Enigma.decodeWithKey(8, keyMode)
			);
			client = new AmazonS3Client(basicCredentials);
			client.setRegion(region);
			client.setS3ClientOptions(
					S3ClientOptions.builder()
					               .setAccelerateModeEnabled(true)  // faster edge 전송
					               .build()
			);
		}

		return client;
	}

	/** Build a {@link DeleteObjectRequest} for the given audio note key. */
	public static DeleteObjectRequest createDeleteRequest(Context context, String userId, String bookId, String noteId) {
		// Uses the same key layout as audioKey, rooted at the s3Root string resource.
		String key = audioKey(context.getString(R.string.s3Root), userId, bookId, noteId);
		return new DeleteObjectRequest(Enigma.decodeWithKey(6, keyMode), key);
	}

	/**
	 * Example: root r, user u1, book b7 give r/u1/b7_drawing.json.
	 */
	public static String drawingKey(String root, String userId, String bookId) {
		return root + '/' + userId + '/' + bookId + "_drawing.json";
	}

	public static PutObjectRequest createDrawingUpload(
		Context context,
		String userId,
		String bookId,
		File scratchPad
	) {
		String key = drawingKey(context.getString(R.string.s3Root), userId, bookId);
		PutObjectRequest putObjectRequest = new PutObjectRequest(
			Enigma.decodeWithKey(6, keyMode), key, scratchPad
		);

		ObjectMetadata drawingMetadata = new ObjectMetadata();
		drawingMetadata.setContentType("application/json;charset=utf-8");
		putObjectRequest.setMetadata(drawingMetadata);
		// Gives the bucket owner read access to the uploaded object.
		putObjectRequest.setCannedAcl(CannedAccessControlList.BucketOwnerRead);

		return putObjectRequest;
	}

	/** Build the S3 key for the per-book JSON metadata object. */
	public static String jsonKey(String root, String userId, String bookId) {
		// Example: root r, user u1, book b7 give r/u1/b7.json.
		return root + '/' + userId + '/' + bookId + ".json";
	}

	public static PutObjectRequest createJsonUpload(
		Context context,
		String userId,
		String bookId,
		File jsonFile
	) {
		String key = jsonKey(context.getString(R.string.s3Root), userId, bookId);
		PutObjectRequest putObjectRequest = new PutObjectRequest(
			Enigma.decodeWithKey(6, keyMode), key, jsonFile
		);

		ObjectMetadata jsonMetadata = new ObjectMetadata();
		jsonMetadata.setContentType("application/json;charset=utf-8");
		putObjectRequest.setMetadata(jsonMetadata);
		putObjectRequest.setCannedAcl(CannedAccessControlList.BucketOwnerRead);

		return putObjectRequest;
	}

	/** Build the S3 key for an audio note MP3. */
	public static String audioKey(String root, String userId, String bookId, String noteId) {
		// Example: root r, user u1, book b7, note n3 give r/u1/audio_file/b7_n3.mp3.
		return root + '/' + userId + "/audio_file/" + bookId + '_' + noteId + ".mp3";
	}

	/**
	 * Returns null when the request fails with an AmazonClientException, which includes a missing
	 * object. Callers treat null as having no remote data.
	 */
	public static S3Object getDrawingObject(Context context, String userId, String bookId) {
		String key = drawingKey(context.getString(R.string.s3Root), userId, bookId);
		GetObjectRequest request = new GetObjectRequest(Enigma.decodeWithKey(6, keyMode), key);

		S3Object s3Object = null;
		try {
			s3Object = getClient().getObject(request);
		} catch (AmazonClientException e) {
			e.printStackTrace();
		}

		return s3Object;
	}

	/**
	 * Returns null on any AmazonClientException, including a missing object. SyncManager treats
	 * that as a remote state that differs.
	 */
	public static S3Object getJsonObject(
		Context context,
		String userId,
		String bookId
	) {
		String key = jsonKey(context.getString(R.string.s3Root), userId, bookId);
		GetObjectRequest request = new GetObjectRequest(Enigma.decodeWithKey(6, keyMode), key);

		S3Object s3Object = null;
		try {
			s3Object = getClient().getObject(request);
		} catch (AmazonClientException e) {
			e.printStackTrace();
		}

		return s3Object;
	}

	/**
	 * Generate a pre-signed GET URL for the given S3 key.
	 *
	 * @param key Full S3 object key (without bucket prefix).
	 * @return Pre-signed URL string, valid for {@value #VALIDITY_HOURS} hours.
	 */
	public static String presignUrl(String key) {
		// Signed with the shared client's credentials, for the bucket of the current keyMode.
		String bucket = Enigma.decodeWithKey(6, keyMode);
		AmazonS3 s3Client = getClient ();

		GeneratePresignedUrlRequest urlRequest =
			new GeneratePresignedUrlRequest(bucket, key);
		urlRequest.setMethod(HttpMethod.GET);
		urlRequest.setExpiration(expiryDate());

		URL url = s3Client.generatePresignedUrl(urlRequest);
		return url.toString();
	}

	private static final int VALIDITY_HOURS = 6;

	private static Date expiryDate() {
		Date expiry = new Date();
		// 6 hours is 21,600,000 ms, which fits in int arithmetic before it is added to the long.
		expiry.setTime(expiry.getTime() + VALIDITY_HOURS * 60 * 60 * 1000);
		return expiry;
	}

	/**
	 * Serialize {@code json} to a temporary file.
	 *
	 * @param json The JSON object to persist.
	 * @return The written file, or {@code null} if the file could not be created.
	 */
	public static File writeTempFile(JSONObject json) {
		File temp = null;
		try {
			temp = File.createTempFile("aws-s3-temp", ".json");
			Writer writer = new OutputStreamWriter(new FileOutputStream(temp));
			writer.write(json.toString());
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return temp;
	}

	/**
	 * Switch the active key group used for the bucket name and credentials.
	 */
	public static void setMode(boolean forWeb) {
		keyMode = sandbox ? MODE_ONE : MODE_TWO;
        keyMode = forWeb ? MODE_THREE : MODE_TWO;
	}
}
