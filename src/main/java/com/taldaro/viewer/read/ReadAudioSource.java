/*
 * Holds the resolved audio paths for one page or spread and checks whether each names an existing
 * regular file; the one-path constructor leaves usPath null, so hasUsAudio and matchesUsPath are
 * then false.
 */
package com.taldaro.viewer.read;

import android.text.TextUtils;

import com.taldaro.viewer.cache.ContentLauncher;

import java.io.File;

public class ReadAudioSource {
    public int pageIndex;
    public String gbPath;
    public String usPath;

    public ReadAudioSource(int pageIndex, String gbPath) {
        this.pageIndex = pageIndex;
        this.gbPath = ContentLauncher.resolvePath(gbPath);
    }

    /**
     * Empty or null paths, missing files and directories all count as absent.
     */
    private boolean fileExists(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                return true;
            }
        }

        return false;
    }

    public boolean hasGbAudio() {
        return fileExists(gbPath);
    }

    public boolean hasUsAudio() {
        return fileExists(usPath);
    }

    /**
     * Compares against the resolved path; ReadPanel uses it to tell which file just finished.
     */
    public boolean matchesGbPath(String path) {
        return path != null && path.equals(gbPath);
    }

    public boolean matchesUsPath(String path) {
        return path != null && path.equals(usPath);
    }

    public ReadAudioSource(int pageIndex, String gbPath, String usPath) {
        this.pageIndex = pageIndex;
        this.gbPath = ContentLauncher.resolvePath(gbPath);
        this.usPath = ContentLauncher.resolvePath(usPath);
    }
}
