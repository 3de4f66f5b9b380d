/*
 * Turns content names into file paths under PageImages.resourceDir and hands them to the viewer,
 * either by starting VideoActivity directly or by posting an event on EventBus. Path lookups
 * resolve the extension through FileExtensions and fall back to an ".ipf" suffix when the plain
 * file is absent. The open methods check that the resolved file exists and show the fileMissing
 * toast when it does not. A mediaType of 2 or 1 picks between two event classes, and other values
 * post nothing, except in playPlaylist, where any value but 2 takes the StringArray branch.
 */
package com.taldaro.viewer.cache;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.taldaro.util.file.DirectoryUtils;
import com.taldaro.common.io.PathUtils;
import com.taldaro.event.EventBus;
import com.taldaro.util.crypto.FileExtensions;
import com.taldaro.viewer.event.VideoArgs.SessionSnapshot;
import com.taldaro.viewer.event.VideoArgs.StringArray;
import com.taldaro.viewer.event.VideoArgs.StringList;
import com.taldaro.viewer.event.VideoArgs.VideoMeta;
import com.taldaro.viewer.event.VideoArgs.VideoSession;
import com.taldaro.viewer.event.VideoArgs.VideoState;
import com.taldaro.viewer.res.R;
import com.taldaro.viewer.video.SubtitleTrack;
import com.taldaro.viewer.video.VideoActivity;

import java.io.File;
import java.util.ArrayList;

import lib.xmlparser.LObject;

public class ContentLauncher {
	/**
	 * Resolves a name against PageImages.resourceDir, with the same ".ipf" fallback as buildPath.
	 */
	public static String resolvePath(String path) {
        return buildPath(PageImages.resourceDir, path);
    }

    /**
     * The directory is concatenated directly with the name, so it must already end with a
     * separator. A null or empty filename skips the lookup and is returned as given.
     */
    public static String buildPath(String directory, String filename) {
        boolean exists;

        if (!TextUtils.isEmpty(filename)) {
            filename = directory + FileExtensions.resolveExtension(filename);
            exists = DirectoryUtils.exists(filename);

            // Falls back to the .ipf variant when the plain file is missing
            if (!exists) {
                // No second existence check follows, so the returned ".ipf" path may still not
                // exist; openBook and openFile test it again before posting.
                filename = PathUtils.addExtension(filename, ".ipf");
            }
        }
        return filename;
    }

    /**
     * Same lookup as buildPath, but with no empty-name guard, and the result is always prefixed
     * with PageImages.resourceDir.
     */
    public static String resolveContentPath(String filename) {
        boolean exists;

        filename = FileExtensions.resolveExtension(filename);
        // Existence is tested on the full path, but the name is kept relative so the ".ipf" suffix
        // lands on the name before the directory is prefixed once on return.
        exists = DirectoryUtils.exists(PageImages.resourceDir + filename);

        if (!exists) {
            filename = PathUtils.addExtension(filename, ".ipf");
        }
        return PageImages.resourceDir + filename;
    }

    /**
     * subDir is appended to rootPath with no separator between them, and only a trailing separator
     * is added.
     */
    public static String getSubdirPath(String subDir) {
        return PageImages.rootPath + subDir + File.separator;
    }

    /**
     * Local sources are resolved through resolveContentPath and tagged 103, while other sources
     * pass through unchanged and are tagged 104. openVideoFile and playVideo use the same two tags
     * for the same split.
     */
    public static void startVideo(Context context, String videoSource, boolean restrictSeeking, boolean isLocalFile) {
        Intent playerIntent = new Intent(context, VideoActivity.class);
        playerIntent.putExtra("sourceType", isLocalFile ? 103 : 104);
        playerIntent.putExtra("source", isLocalFile ? resolveContentPath(videoSource) : videoSource);
        playerIntent.putExtra("mustWatch", restrictSeeking);
        context.startActivity(playerIntent);
    }

    /**
     * Resolves through resolvePath. For mediaType 2 it posts a SessionSnapshot and for 1 a
     * VideoSession, both with the flag true plus the entries and tracks. Any other value posts
     * nothing, although the file exists.
     */
    public static void openBook(Context context, String bookPath, ArrayList<LObject> videoEntries,
                               ArrayList<SubtitleTrack> subtitleTracks, int mediaType) {
        String resolved = resolvePath(bookPath);
        File target = new File(resolved);

        if (target.exists()) {
            if (2 == mediaType) {
                EventBus.post(new SessionSnapshot(resolved, true, videoEntries, subtitleTracks));
            } else if (1 == mediaType) {
                EventBus.post(new VideoSession(resolved, true, videoEntries, subtitleTracks));
            }
        } else {
            Toast.makeText(context, context.getString(R.string.fileMissing), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlike openBook, it takes no mediaType and always posts a SessionSnapshot carrying only the
     * path and showControls.
     */
    public static void openFile(Context context, String filePath, boolean showControls) {
        String resolved = resolvePath(filePath);
        File target = new File(resolved);

        if (target.exists()) {
            EventBus.post(new SessionSnapshot(resolved, showControls));
        } else {
            Toast.makeText(context, context.getString(R.string.fileMissing), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resolves with resolveContentPath rather than resolvePath, so an empty name still gets the
     * resourceDir prefix. The events carry tag 103 because the file is local.
     */
    public static void openVideoFile(Context context, String videoPath, ArrayList<SubtitleTrack> tracks, int mediaType, boolean showControls) {
        String resolved = resolveContentPath(videoPath);
        File target = new File(resolved);

        if (target.exists()) {
            if (2 == mediaType) {
                EventBus.post(new VideoMeta(resolved, tracks, 103, showControls));
            } else if (1 == mediaType) {
                EventBus.post(new VideoState(resolved, tracks, 103, showControls));
            }
        } else {
            Toast.makeText(context, context.getString(R.string.fileMissing), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null or empty playlist posts nothing. The paths keep list order and are read from each
     * entry's "Path" value.
     */
    public static void playPlaylist(ArrayList<LObject> playlist, int mediaType) {
        if (playlist != null && playlist.size() > 0) {
            String[] paths = new String[playlist.size()];

            for (int i = 0; i < playlist.size(); i++) {
                LObject entry = playlist.get(i);
                paths[i] = entry.getValue("Path");
            }

            if (2 == mediaType) {
                EventBus.post(new StringList(paths));
            } else {
                EventBus.post(new StringArray(paths));
            }
        }
    }

    /**
     * The URL is posted as given, with no path resolution or existence check, and a mediaType
     * other than 1 or 2 is ignored.
     */
    public static void playVideo(String videoUrl, int mediaType, boolean showControls) {
        if (2 == mediaType) {
            EventBus.post(new VideoMeta(videoUrl, 104, showControls));
        } else if (1 == mediaType) {
            EventBus.post(new VideoState(videoUrl, 104, showControls));
        }
    }
}
