/*
 * Wraps java.io.File and Commons IO behind path strings for existence checks and for creating,
 * emptying, deleting and listing folders. Failures are swallowed: delete and mkdirs results are
 * ignored and clearDirectory drops IOException, so callers learn the outcome only by checking
 * again with exists or hasFiles.
 */
package com.taldaro.util.file;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * File and folder helpers over path strings. Deletes are quiet: a missing path is no error.
 */
public class DirectoryUtils {

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * True for an existing non-empty folder, or an existing file.
     */
    public static boolean hasFiles(String path) {
        if (!exists(path)) {
            return false;
        }
        File file = new File(path);
        // list() returns null for a plain file, so the isDirectory test comes first in the result
        // below and lets a file count as content.
        String[] names = file.list();
        return !file.isDirectory() || (names != null && names.length > 0);
    }

    /**
     * Makes the folder and its parents when missing.
     */
    public static void createDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    public static void deleteDirectory(String path) {
        if (path != null) {
            // deleteQuietly removes a plain file as well as a folder tree, which is why delete()
            // can route every path here.
            FileUtils.deleteQuietly(new File(path));
        }
    }

    /**
     * Deletes a file or a folder with its contents.
     */
    public static void delete(String path) {
        deleteDirectory(path);
    }

    /**
     * Leaves an empty folder at the path: empties it, or makes it when missing.
     */
    public static void clearDirectory(String path) {
        File dir = new File(path);
        try {
            if (dir.isDirectory()) {
                FileUtils.cleanDirectory(dir);
            } else {
                // When a plain file sits at the path, mkdirs fails and the file stays where it is.
                dir.mkdirs();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Full paths of the folder's entries sorted by name, or null when it is no folder.
     */
    public static String[] listFiles(String dir) {
        // listFiles returns null when the path is no folder or cannot be read; an empty folder
        // gives an empty array.
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return null;
        }
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getAbsolutePath();
        }
        // All paths share the folder's prefix, so sorting them orders the entries by name.
        Arrays.sort(paths);
        return paths;
    }
}
