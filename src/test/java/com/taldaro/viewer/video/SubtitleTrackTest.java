/*
 * Writes subtitle text to temporary files and loads it through SubtitleTrack's static methods.
 * loadCues returns a collection that the tests copy into a list, findCue gives the cue in force at
 * a millisecond or null, and loadKaraokeCues splits each cue into timed parts with a lineBreak
 * mark.
 */
package com.taldaro.viewer.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.taldaro.viewer.video.subtitle.SubtitleCue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Subtitle files as the video and karaoke views load them: SRT and WebVTT cues with their times,
 * the cue in force at a moment, and karaoke lines split at their inline times.
 */
@RunWith(RobolectricTestRunner.class)
public class SubtitleTrackTest {

    private static String write(String name, String text) throws Exception {
        // A fresh directory for each file, so files with the same name never collide.
        File file = new File(Files.createTempDirectory("sub").toFile(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static ArrayList<SubtitleCue> cues(Collection<SubtitleCue> cues) {
        return new ArrayList<>(cues);
    }

    @Test
    public void srtCuesKeepTheirTimesAndLinesInStartOrder() throws Exception {
        // The text begins with a byte order mark, uses CRLF line ends, and lists cue 2 before cue
        // 1; the loaded list is sorted by start, and milliseconds follow a comma.
        String path = write("a.SRT", "\uFEFF2\r\n00:00:04,000 --> 00:00:05,250\r\nsecond\r\n\r\n"
                + "1\r\n00:00:01,500 --> 00:00:03,000\r\nfirst line\r\nsecond line\r\n");

        ArrayList<SubtitleCue> cues = cues(SubtitleTrack.loadCues(path));

        assertEquals(2, cues.size());
        // A cue's lines are joined with "<br>".
        assertEquals("first line<br>second line", cues.get(0).text);
        assertEquals(1500, cues.get(0).start.toMillis());
        assertEquals(3000, cues.get(0).end.toMillis());
        assertEquals(5250, cues.get(1).end.toMillis());
        // Start is inclusive, end exclusive; the gap between the cues shows nothing.
        assertEquals("first line<br>second line", SubtitleTrack.findCue(cues, 1500).text);
        // 3000 is the first cue's end, so it no longer shows.
        assertNull(SubtitleTrack.findCue(cues, 3000));
        assertEquals("second", SubtitleTrack.findCue(cues, 4000).text);
    }

    @Test
    public void vttSkipsHeaderNotesSettingsAndBrokenCues() throws Exception {
        // The header text after WEBVTT and the NOTE block are not cues, "intro" is a cue id, the
        // settings after the end time are dropped, and the cue whose end is "later" is skipped,
        // leaving 2 cues.
        String path = write("b.vtt", "WEBVTT - book\n\nNOTE made by hand\n\n"
                + "intro\n01:02.003 --> 01:04.000 align:start line:0\nHello\n\n"
                + "00:00:05.000 --> later\nbroken\n\n"
                + "01:00:00.000 --> 01:00:01.000\nLast\n");

        ArrayList<SubtitleCue> cues = cues(SubtitleTrack.loadCues(path));

        assertEquals(2, cues.size());
        assertEquals("Hello", cues.get(0).text);
        // The short form 01:02.003 is 1 × 60000 + 2 × 1000 + 3 = 62003 ms.
        assertEquals(62003, cues.get(0).start.toMillis());
        assertEquals(64000, cues.get(0).end.toMillis());
        // 01:00:00.000 is one hour, 3600000 ms.
        assertEquals(3600000, cues.get(1).start.toMillis());
        // A missing file gives null, not an empty collection.
        assertNull(SubtitleTrack.loadCues(path + ".missing"));
    }

    @Test
    public void karaokeLinesSplitAtTheirInlineTimes() throws Exception {
        String path = write("k.vtt", "WEBVTT\n\n00:00:00.000 --> 00:00:01.500\n"
                + "Sam <00:00:00.500>wakes <00:00:01.000>up.\n\n00:00:02.000 --> 00:00:03.000\nThe end.\n");

        ArrayList<SubtitleCue> parts = SubtitleTrack.loadKaraokeCues(path);

        // The first cue splits at its two inline times into "Sam ", "wakes " and "up."; the second
        // cue stays whole, making 4 parts.
        assertEquals(4, parts.size());
        assertEquals("Sam ", parts.get(0).text);
        assertEquals(0, parts.get(0).start.toMillis());
        assertEquals(500, parts.get(0).end.toMillis());
        // The first part of a line carries 2, while the parts that end a line carry 1.
        assertEquals(2, parts.get(0).lineBreak);
        assertEquals("up.", parts.get(2).text);
        assertEquals(1000, parts.get(2).start.toMillis());
        // The last part runs from its inline time, 1000, to the cue's end, 1500.
        assertEquals(1500, parts.get(2).end.toMillis());
        // The last part of a line, and a cue without inline times, end their line.
        assertEquals(1, parts.get(2).lineBreak);
        assertEquals(1, parts.get(3).lineBreak);
        // 700 falls within "wakes ", which runs from 500 to 1000.
        assertEquals("wakes ", SubtitleTrack.findCue(parts, 700).text);
    }
}
