/*
 * Builds one timed clip from a caption's Path, Start and End values.
 */
package com.taldaro.viewer.read;

import android.text.TextUtils;

import com.taldaro.util.MediaUtils;
import com.taldaro.viewer.cache.ContentLauncher;

import lib.xmlparser.LObject;

public class AudioSegment {
    public String path;
    public int startMs = 0;
    public int endMs = 0;
    public int durationMs;

    public AudioSegment(LObject caption) {
        this.path = ContentLauncher.resolvePath(caption.getValue("Path"));
        if (!TextUtils.isEmpty(caption.getValue("Start"))) {
            this.startMs = MediaUtils.parseDuration(caption.getValue("Start"));
        }
        if (!TextUtils.isEmpty(caption.getValue("End"))) {
            this.endMs = MediaUtils.parseDuration(caption.getValue("End"));
        }
        // Missing End leaves endMs at 0, so the duration is zero or negative and playback is not
        // cut short; Start 1500 and End 4000 give 2500.
        this.durationMs = this.endMs - this.startMs;
    }
}
