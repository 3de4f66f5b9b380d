/*
 * Writes or skips the HEADER_MAGIC prefix, either on an output stream or at the start of a
 * random-access file. Also tests archive entry names for image folders.
 */
package com.taldaro.util.crypto;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PortfolioFileUtil {
    private static final String[] IMAGE_PATH_MARKERS = new String[]{"/img/", "/image/"};

    public static void writeHeader(BufferedOutputStream bufferedOutputStream) {
        try {
            // Uses the platform default charset, which gives 10 bytes for this ASCII magic.
            byte[] magicBytes = FileExtensions.HEADER_MAGIC.getBytes();
            bufferedOutputStream.write(magicBytes, 0, magicBytes.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void writeHeaderAtStart(RandomAccessFile randomAccessFile) {
        try {
            byte[] magicBytes = FileExtensions.HEADER_MAGIC.getBytes();
            randomAccessFile.seek(0);
            randomAccessFile.write(magicBytes, 0, magicBytes.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain substring test, so "/img/" or "/image/" anywhere in the name counts.
     */
    public static boolean isImagePath(String entryName) {
        for (String marker : IMAGE_PATH_MARKERS) {
            if (entryName.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Given a non-zero offset, seeks there and, when asked, returns the offset minus the magic
     * length, so 1000 becomes 990. Offset 10 turns into 0 and so also rewrites the magic. With
     * offset zero and the flag set, the magic is rewritten at the start, leaving the pointer just
     * past it. A null file returns the offset unchanged.
     */
    public static long seekPastHeader(RandomAccessFile video, long offset, boolean removeHeaderLenFromOffset) throws IOException {
        if (video == null) {
            return offset;
        }
        if (offset != 0L) {
            video.seek(offset);
            if (removeHeaderLenFromOffset) {
                offset -= FileExtensions.HEADER_MAGIC.getBytes().length;
            }
        }
        if (offset == 0L && removeHeaderLenFromOffset) {
            writeHeaderAtStart(video);
        }
        return offset;
    }
}
