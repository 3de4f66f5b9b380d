/*
 * Maps a media path to the packaged extension and holds the header magic string and its byte
 * length.
 */
package com.taldaro.util.crypto;

import com.taldaro.util.MediaUtils;
import com.taldaro.common.io.PathUtils;

public class FileExtensions {

    public static final String IPF_EXTENSION = ".ipf";
    public static final String APF_EXTENSION = ".apf";
    public static final int FIXED_LENGTH = 22;

    public static final String VPF_EXTENSION = ".vpf";
    public static final String ZIP_EXTENSION = ".zip";

    public static final String HEADER_MAGIC = "iportfolio";

    /** Bytes put before image data on unzip (the HEADER_MAGIC prefix), skipped when reading. */
    private static int headerLength = HEADER_MAGIC.length();

    public static String resolveExtension(String path) {
        // Each later check overrides the earlier one, so a path that matches several tests gets
        // the last match; for example, a path that is both video and zip ends in .zip.
        String extension = IPF_EXTENSION;
        extension = MediaUtils.isAudioFile(path) ? APF_EXTENSION : extension;
        extension = MediaUtils.isVideoFile(path) ? VPF_EXTENSION : extension;
        extension = MediaUtils.isZipFile(path) ? ZIP_EXTENSION : extension;
        return PathUtils.replaceExtension(path, extension);
    }

    public static int getHeaderLength() {
        return headerLength;
    }

    /**
     * Changes a process-wide static; every later getHeaderLength caller sees the new value instead
     * of the default of 10.
     */
    public static void setHeaderLength(int headerLength) {
        FileExtensions.headerLength = headerLength;
    }
}
