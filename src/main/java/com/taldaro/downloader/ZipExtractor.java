/*
 * Unpacks a zip archive into a target directory. unzip clears the target (unless the zip sits
 * inside it), checks free space, extracts with ZipFile and falls back to a ZipInputStream pass if
 * that throws, and deletes the zip only on success. Each entry's path is checked to stay under
 * targetDir and its parent folder is created before its bytes are copied through a 32 KiB buffer.
 * In encrypted mode, image files get a header written first and output paths go through
 * FileExtensions.resolveExtension; video files may get DRM header handling depending on a resource
 * flag.
 */
package com.taldaro.downloader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.taldaro.config.R;
import com.taldaro.util.MediaUtils;
import com.taldaro.util.file.DirectoryUtils;
import com.taldaro.util.crypto.DrmHeaderManager;
import com.taldaro.util.crypto.FileExtensions;
import com.taldaro.util.crypto.PortfolioFileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
    /**
     * Any mode other than MODE_ENCRYPTED, including MODE_PLAIN, writes entries with no header or
     * extension change.
     */
    public static final int MODE_ENCRYPTED = 1;
    public static final int MODE_PLAIN = 2;
    private static final int BUFFER_SIZE = 32768;
    private Context context;
    private String zipPath;
    private String targetDir;
    private int mode;

    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(context, R.string.extract_not_enough_space, Toast.LENGTH_LONG).show();
        }
    };

    public ZipExtractor(Context context, String zipPath, String targetDir, int mode) {
        this.context = context;
        this.zipPath = zipPath;
        this.targetDir = targetDir;
        this.mode = mode;
    }

    private boolean isEncrypted() {
        return mode == MODE_ENCRYPTED;
    }

    /**
     * Returns null for an entry whose path escapes targetDir, and both extract loops skip such
     * entries.
     */
    private String resolveEntryPath(ZipEntry entry) {
        String fileName = entry.getName();
        String fullPath = String.format("%s/%s", targetDir, fileName);

        if (!isInsideTargetDir(fullPath)) {
            return null;
        }

        String targetMainDir = resolveParentDir(fileName);

        // An entry at the top of the archive goes straight into targetDir, which a game archive
        // extracts into fresh.
        DirectoryUtils.createDirectory(targetMainDir != null ? targetMainDir : targetDir);

        return fullPath;
    }

    private boolean isInsideTargetDir(String path) {
        try {
            String basePath = new File(targetDir).getCanonicalPath();
            String entryPath = new File(path).getCanonicalPath();
            // Comparing canonical paths resolves ".." segments: with targetDir /d/b1, entry
            // ../b2/a.png becomes /d/b2/a.png and is rejected. Adding the separator stops /d/b10
            // from passing as a child of /d/b1.
            return entryPath.equals(basePath) || entryPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * "img/a.png" gives targetDir + "/img"; a name with no slash gives null. The local targetDir
     * holds the entry's directory part, not the field.
     */
    private String resolveParentDir(String path) {
        int indexOfSlash = path.lastIndexOf("/");
        String parentDir = null;

        if (indexOfSlash != -1) {
            String targetDir = path.substring(0, indexOfSlash);
            parentDir = String.format("%s/%s", this.targetDir, targetDir);
        }

        return parentDir;
    }

    /**
     * Must run before any entry bytes are copied, so that the header sits at the start of the
     * file.
     */
    private void initEncryption(String filePath, BufferedOutputStream output) {
        if (PortfolioFileUtil.isImagePath(filePath)) {
            if (isEncrypted())
                PortfolioFileUtil.writeHeader(output);
        }
    }

    private void postProcessFile(File file, String filePath) {
        // The flag is read from resources on every file.
        boolean encryptVideoHeader = context.getResources().getBoolean(R.bool.encrypt_video_header);

        if (encryptVideoHeader && MediaUtils.isVideoFile(filePath)) {
            DrmHeaderManager.encryptAndStoreHeader(
                    context, file.getAbsolutePath());
        }
    }

    private File createOutputFile(String filePath) {
        // The path may change here, so the file written can differ from the path checked in
        // resolveEntryPath.
        if (isEncrypted())
            filePath = FileExtensions.resolveExtension(filePath);

        File fileToStore = new File(filePath);

        if (fileToStore.exists()) {
            fileToStore.delete();
        }

        return fileToStore;
    }

    private boolean extractZipFile(String zipPath) {
        boolean isExtracted;

        // try-with-resources closes the archive on both success and IOException.
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            Enumeration entries = zipFile.entries();

            // Any IOException from one entry ends the whole pass and returns false, so unzip
            // reruns every entry with the stream reader.
            while (entries != null && entries.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) entries.nextElement();
                String filePath = resolveEntryPath(zipEntry);

                if (filePath == null) {
                    continue;
                }

                if (zipEntry.isDirectory()) {
                    DirectoryUtils.createDirectory(filePath);
                } else {
                    writeZipEntry(filePath, zipFile, zipEntry);
                }
            }

            isExtracted = true;
        } catch (IOException e) {
            e.printStackTrace();

            isExtracted = false;
        }

        return isExtracted;
    }

    private boolean extractZipStream(String zipPath) {
        boolean isExtracted;

        // Reads entries in file order from a plain stream; used only when the ZipFile pass fails.
        try (ZipInputStream zipStream = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry zipEntry = zipStream.getNextEntry();

            while (zipEntry != null) {
                String filePath = resolveEntryPath(zipEntry);

                if (filePath == null) {
                    // entry resolves outside the target directory and is skipped
                } else if (zipEntry.isDirectory()) {
                    DirectoryUtils.createDirectory(filePath);
                } else {
                    writeStreamEntry(zipStream, filePath);
                }

                // Each entry is closed before moving on, whether it was written, created as a
                // folder or skipped.
                zipStream.closeEntry();
                zipEntry = zipStream.getNextEntry();
            }

            zipStream.closeEntry();

            isExtracted = true;
        } catch (IOException e) {
            e.printStackTrace();

            isExtracted = false;
        }

        return isExtracted;
    }

    /**
     * targetDir is wiped first, so earlier content is gone even when the space check fails, unless
     * it holds the zip itself (a book's main archive unpacks into its own book folder, next to the
     * files downloaded with it). The zip is deleted only after a successful extraction.
     */
    public boolean unzip() {
        if (!isInsideTargetDir(zipPath)) {
            DirectoryUtils.deleteDirectory(targetDir);
        }
        // The space check runs after the wipe, so a failed check still leaves targetDir removed.
        boolean hasFreeSpace = hasFreeSpace(zipPath);
        boolean zipStreamExtracted = false;

        if (hasFreeSpace) {
            boolean zipFileExtracted = extractZipFile(zipPath);

            // Both passes write to the same paths, and createOutputFile removes any partial file
            // left by the first.
            if (!zipFileExtracted) {
                zipStreamExtracted = extractZipStream(zipPath);
            } else {
                zipStreamExtracted = true;
            }
        } else {
            uiHandler.sendEmptyMessage(0);
        }

        if (zipStreamExtracted) {
            DirectoryUtils.deleteFile(zipPath);
        }

        return zipStreamExtracted;
    }

    /**
     * Needs free space on the zip's partition of more than twice the zip size: a 100 MB zip needs
     * over 200 MB free. A missing zip fails the check.
     */
    private static boolean hasFreeSpace(String path) {
        File file = new File(path);

        if (file.exists()) {
            return file.getFreeSpace() > 2 * (float)file.length();
        }

        return false;
    }

    private void writeZipEntry(String filePath, ZipFile zipFile, ZipEntry zipEntry) throws IOException {
        File fileToStore = createOutputFile(filePath);
        BufferedInputStream input = new BufferedInputStream(zipFile.getInputStream(zipEntry));
        BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(fileToStore));

        // BUFFER_SIZE is 32768 bytes, so each read copies at most 32 KiB.
        byte[] buffer = new byte[BUFFER_SIZE];
        int lengthOfData;

        initEncryption(filePath, output);

        while ((lengthOfData = input.read(buffer)) != -1) {
            output.write(buffer, 0, lengthOfData);
        }

        // Passes the absolute path of the file just written to the DRM header step.
        postProcessFile(fileToStore, filePath);

        output.flush();
        output.close();
        input.close();
    }

    /**
     * Reads only the current entry: ZipInputStream returns -1 at the end of each entry, and the
     * caller moves to the next one.
     */
    private void writeStreamEntry(ZipInputStream zipStream, String filePath) throws IOException {
        File fileToStore = createOutputFile(filePath);
        BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(fileToStore));

        byte[] buffer = new byte[BUFFER_SIZE];
        int lengthOfData;

        initEncryption(filePath, output);

        while ((lengthOfData = zipStream.read(buffer)) != -1) {
            output.write(buffer, 0, lengthOfData);
        }

        postProcessFile(fileToStore, filePath);

        output.flush();
        output.close();
    }
}
