/*
 * Starts VideoActivity with the intent extras a video panel passes when it goes full screen, after
 * the karaoke parts are handed to SubtitleTrack's static setKaraoke, and checks the script views,
 * the seek bar and the position saved in VideoHistory. No video file is written; the tests read
 * only views and the saved position.
 */
package com.taldaro.viewer.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taldaro.viewer.res.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The full-screen video with its karaoke script: the line at the playing position is marked, and
 * a tap on a line plays the video from there.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    @Test
    public void theScriptFollowsTheVideoAndATappedLineIsPlayed() throws Exception {
        File dir = Files.createTempDirectory("video").toFile();
        File script = new File(dir, "v1.vtt");
        Files.write(script.toPath(), ("WEBVTT\n\n00:00:00.000 --> 00:00:01.500\nSam <00:00:00.500>wakes <00:00:01.000>up.\n\n"
                + "00:00:02.000 --> 00:00:03.000\nThe end.\n").getBytes(StandardCharsets.UTF_8));
        String source = new File(dir, "v1.vpf").getPath();
        // as the video panel hands its script over when it goes full screen
        SubtitleTrack.setKaraoke(SubtitleTrack.loadKaraokeCues(script.getPath()), true);
        // Position 700 falls within "wakes " (500 to 1000), so that part starts selected;
        // scriptOpen shows the script.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("sourceType", 103).putExtra("source", source).putExtra("isPlaying", false)
                .putExtra("current", 700).putExtra("duration", 3000).putExtra("scriptOpen", true);
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();

        ViewGroup lines = video.findViewById(R.id.karaoke_flow_layout);
        TextView sam = (TextView) lines.getChildAt(0);
        TextView wakes = (TextView) lines.getChildAt(1);
        assertEquals("Sam ", sam.getText().toString());
        assertTrue(wakes.isSelected());
        assertFalse(sam.isSelected());
        // The script starts below the Back button.
        int[] back = new int[2], first = new int[2];
        video.findViewById(R.id.videoBack).getLocationOnScreen(back);
        sam.getLocationOnScreen(first);
        // The top of the first line must be at or below the bottom of the Back button.
        assertTrue(first[1] >= back[1] + video.findViewById(R.id.videoBack).getHeight());

        // "up." ends its line, so a spacer follows before "The end."
        TextView end = (TextView) lines.getChildAt(4);
        // Children 0 to 2 are the first line's parts, 3 is the spacer and 4 is "The end.".
        assertEquals("The end.", end.getText().toString());
        end.performClick();
        assertTrue(end.isSelected());
        assertFalse(wakes.isSelected());
        // The tap moves the mark to the tapped line and saves its start, 2000 ms, as the position
        // for this source.
        assertEquals(2000, VideoHistory.getPosition(video, source));
    }

    /** The bar shows the place in a long video: 40 of 50 minutes. */
    @Test
    public void theBarShowsThePlaceInALongVideo() throws Exception {
        String source = new File(Files.createTempDirectory("video").toFile(), "v2.vpf").getPath();
        // Clears any karaoke parts set by another test.
        SubtitleTrack.setKaraoke(null, false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("sourceType", 103).putExtra("source", source).putExtra("isPlaying", false)
                .putExtra("current", 2_400_000).putExtra("duration", 3_000_000);
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        // 2,400,000 of 3,000,000 ms is 0.8 of the way, shown as progress 800. 2,400,000 × 1000
        // lies beyond the int range, so a long video needs that value scaled without overflow.
        assertEquals(800, ((SeekBar) video.findViewById(R.id.videoSeekBar)).getProgress());
    }
}
