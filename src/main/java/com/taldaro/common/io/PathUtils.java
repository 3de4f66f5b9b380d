/*
 * Pure string helpers for the last segment and extension of paths and URLs. getFileName strips the
 * query and fragment itself, while the extension helpers rely on commons-io FilenameUtils, which
 * looks only at the final path segment.
 */
package com.taldaro.common.io;

import org.apache.commons.io.FilenameUtils;

/**
 * Names and extensions of paths and URLs.
 */
public class PathUtils {

    /**
     * Last segment of a URL or path, without query or fragment: ".../content.zip?x=1" gives
     * "content.zip". Downloads are saved and looked up under this name.
     */
    public static String getFileName(String urlOrPath) {
        String path = urlOrPath;
        int cut = path.indexOf('?');
        // The query is cut first and then the fragment, so "x/a.zip?q=1#f" gives "x/a.zip" before
        // the segment is taken.
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        // With no '/' lastIndexOf gives -1, so the whole string comes back; a trailing '/' gives
        // an empty name.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * "media.zip" gives "media".
     */
    public static String removeExtension(String path) {
        // Only a dot in the last segment counts, so "a.b/c" comes back unchanged.
        return FilenameUtils.removeExtension(path);
    }

    /**
     * ("a/b.png", ".ipf") gives "a/b.ipf".
     */
    public static String replaceExtension(String path, String extension) {
        // The extension must include its dot; a path with no extension simply gets it appended.
        return FilenameUtils.removeExtension(path) + extension;
    }

    /**
     * ("a/b", ".ipf") gives "a/b.ipf".
     */
    public static String addExtension(String path, String extension) {
        // Existing extensions are not checked: ("a/b.png", ".ipf") gives "a/b.png.ipf".
        return path + extension;
    }

    /**
     * Drops a leading "/" so the path joins a base folder that ends in "/".
     */
    public static String normalizePath(String path) {
        // Only one slash is removed, so "//a" gives "/a".
        return path.startsWith("/") ? path.substring(1) : path;
    }
}
