/*
 * Holds subtitle and karaoke state in static fields shared across the app, and loads cue lists
 * from SRT or WebVTT files. setCaptions and setKaraoke store the active track, the per-language
 * track map, the current language label and the karaoke cues. VideoActivity reads these when it
 * starts and writes the subtitle choice back when it finishes. loadCues parses one file, and
 * loadKaraokeCues and loadPlainText build on it by splitting cues at inline timestamps or
 * flattening them to text. Instances carry just a path and language for one track.
 */
package com.taldaro.viewer.video;

import android.os.Build;
import android.text.Html;

import com.taldaro.util.crypto.FileExtensions;
import com.taldaro.viewer.video.subtitle.SubtitleCue;
import com.taldaro.viewer.video.subtitle.SrtParser;
import com.taldaro.viewer.video.subtitle.Timestamp;
import com.taldaro.viewer.video.subtitle.VttParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.xmlparser.LObject;

public class SubtitleTrack {

    public String path;
    public String language;
    private static Collection<SubtitleCue> captions; // Active subtitle track
    private static Map<String, Collection<SubtitleCue>> captionTracks; // All subtitle tracks
    private static ArrayList<SubtitleCue> karaokeCues;
    private static String currentLanguage;
    private static boolean hasTracks;
    private static boolean karaokeActive;
    /**
     * Paths ending in one of these, compared case-sensitively, are passed through
     * FileExtensions.resolveExtension by the metadata constructor.
     */
    private static String[] SUFFIXES = new String[]{".srt", ".vtt"};
    /**
     * Matches an inline timestamp in angle brackets, such as <00:01:02.500>, which splitCues uses
     * as a split point.
     */
    private static final String TIMESTAMP_PATTERN = "<\\d\\d:\\d\\d:\\d\\d.\\d\\d\\d>";

    /**
     * Path and Language come from the metadata; a null path skips suffix handling, and each suffix
     * is tested against the path as it stands after any earlier replacement.
     */
    public SubtitleTrack(LObject meta) {
        this.path = meta.getValue("Path");
        this.language = meta.getValue("Language");

        if (this.path != null) {
            for (String suffix : SUFFIXES) {
                if (path.endsWith(suffix)) {
                    this.path = FileExtensions.resolveExtension(path);
                }
            }
        }

    }

    public SubtitleTrack(String path, String language) {
        this.path = path;
        this.language = language;
    }

    /**
     * Uses the SRT parser when the name ends in .srt in any letter case and the WebVTT parser for
     * every other name, returning the values of the parsed caption map. A missing file or an
     * IOException gives null, which callers treat as having no cues.
     */
    public static Collection<SubtitleCue> loadCues(String file) {
        File subFile;
        Collection<SubtitleCue> result = null;

        try {
            subFile = new File(file);
            if (subFile.exists()) {
                result = (file.toLowerCase().endsWith(".srt")
                        ? new SrtParser().parseFile(file, new FileInputStream(subFile))
                        : new VttParser().parseFile(file, new FileInputStream(subFile))).captions.values();

                findCue(result, 1000);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Map<String, Collection<SubtitleCue>> getCaptionTracks() {
        return captionTracks;
    }

    public static Collection<SubtitleCue> getCaptions() {
        return captions;
    }

    public static ArrayList<SubtitleCue> getKaraokeCues() {
        return karaokeCues;
    }

    public static ArrayList<SubtitleCue> loadKaraokeCues(String file) {
        Collection<SubtitleCue> cues = loadCues(file);
        // Null from loadCues is passed on rather than split.
        if (cues == null) return null;
        return splitCues(cues);
    }

    /**
     * Cues without an inline timestamp are copied unchanged. For a cue from 1.000 s to 2.000 s
     * with text Hel<00:00:01.500>lo, the loop adds Hel from 1.000 to 1.500 with last argument 2,
     * moves start to 1.500, and the tail adds lo from 1.500 to 2.000 with last argument 1.
     */
    public static ArrayList<SubtitleCue> splitCues(Collection<SubtitleCue> cues) {
        String text;
        Timestamp start;
        Pattern pattern = Pattern.compile(TIMESTAMP_PATTERN);
        Matcher matcher;
        ArrayList<SubtitleCue> subCues = new ArrayList<>();
        Timestamp finishTime, cueTime;

        for (SubtitleCue cue : cues) {
            text = cue.text;
            matcher = pattern.matcher(text);
            start = cue.start;

            // Split the cue at its inline timestamps into timed parts
            if (matcher.find()) {
                // The first find only tests whether any timestamp exists; find(idx) then resets
                // the matcher and searches from idx, which always points just past the previous
                // timestamp.
                int idx = 0;
                while (matcher.find(idx)) {
                    String textPart = text.substring(idx, matcher.start());
                    idx = matcher.end();
                    try {
                        // Skips the angle brackets so only the time text reaches the parser.
                        int idxStart = matcher.start() + 1;
                        int idxEnd = idx - 1;
                        finishTime = VttParser.parseTimestamp(text.substring(idxStart, idxEnd));
                        cueTime = finishTime;
                        subCues.add(new SubtitleCue(textPart, start, cueTime, 2));
                        start = finishTime;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Text after the last timestamp runs until the cue's end
                subCues.add(new SubtitleCue(text.substring(idx), start, cue.end, 1));

            } else {
                subCues.add(cue);
            }
        }

        return subCues;
    }

    public static String getCurrentLanguage() {
        return currentLanguage;
    }

    /**
     * Joins the cues in iteration order with one newline between entries and none at either end,
     * removing markup before replacing the four entities. An empty collection gives an empty
     * string and a missing file gives null.
     */
    public static String loadPlainText(String file) {
        Collection<SubtitleCue> cues = loadCues(file);
        if (cues == null) return null;
        StringBuilder builder = new StringBuilder();

        for (SubtitleCue cue : cues) {

            if (builder.length() > 0) {
                builder.append("\n");
            }

            builder.append(unescapeHtml(stripHtml(cue.text)));
        }

        return builder.toString();
    }

    /**
     * Linear scan returning the first cue with start at or before mark and end after it; the end
     * is exclusive, so a cue from 1000 to 2500 ms does not match a mark of 2500. Null cues or no
     * match give null, which the player uses to hide the subtitle line.
     */
    public static SubtitleCue findCue(Collection<SubtitleCue> cues, long mark) {
        if (cues != null) {
            for (SubtitleCue c : cues) {
                if (mark >= c.start.toMillis() && mark < c.end.toMillis()) return c;
            }
        }
        return null;
    }

    public static boolean hasTracks() {
        return hasTracks;
    }

    public static boolean isKaraokeActive() {
        return karaokeActive;
    }

    /**
     * Replaces the entities in this order; none of the patterns contains a regex metacharacter, so
     * replaceAll acts as a literal replacement.
     */
    public static String unescapeHtml(String text) {
        text = text.replaceAll("&amp;", "&");
        text = text.replaceAll("&lt;", "<");
        text = text.replaceAll("&gt;", ">");
        text = text.replaceAll("&nbsp;", " ");
        return text;
    }

    public static void setCaptions(Collection<SubtitleCue> cues, Map<String, Collection<SubtitleCue>> allCues, String language) {
        SubtitleTrack.captions = cues;
        SubtitleTrack.captionTracks = allCues;
        SubtitleTrack.currentLanguage = language;
        // hasTracks is recomputed on every call and is true only for a non-null, non-empty map.
        SubtitleTrack.hasTracks = allCues != null && allCues.size() > 0;
    }

    public static void setKaraoke(ArrayList<SubtitleCue> cues, boolean karaokeActive) {
        SubtitleTrack.karaokeCues = cues;
        SubtitleTrack.karaokeActive = karaokeActive;
    }

    @SuppressWarnings("deprecation")
    public static String stripHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            return Html.fromHtml(html).toString();
        }
    }


}
