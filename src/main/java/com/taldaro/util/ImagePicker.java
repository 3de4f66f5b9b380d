/*
 * Launches the system camera or gallery with startActivityForResult. The Context passed in must be
 * an Activity, or the cast throws ClassCastException.
 */
package com.taldaro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Starts the camera or the gallery for a picture; the result comes back to the activity's
 * onActivityResult under REQUEST_CAMERA or REQUEST_GALLERY.
 */
public class ImagePicker {
    public static final int REQUEST_CAMERA = 30001;
    /**
     * The two codes must stay distinct from any other request code the calling activity uses in
     * onActivityResult.
     */
    public static final int REQUEST_GALLERY = 30002;

    /**
     * The camera writes the picture to target, shared through the app's FileProvider
     * ("<package>.fileprovider").
     */
    public static void openCamera(Context activity, File target) {
        // The authority must match the FileProvider declared in the manifest. getUriForFile throws
        // IllegalArgumentException when target lies outside the paths that provider shares.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", target);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Without this grant the camera app could not write to the content URI it is handed.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ((Activity) activity).startActivityForResult(intent, REQUEST_CAMERA);
    }

    public static void openGallery(Context activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        ((Activity) activity).startActivityForResult(intent, REQUEST_GALLERY);
    }
}
