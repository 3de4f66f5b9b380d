package com.belsalin.recording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsalin.AppDriver;
import com.belsalin.bookshelf.StageChooser;
import com.belsalin.note.NoteActivity;
import com.belsalin.note.NoteActivityTest;
import com.google.gson.JsonObject;
import com.taldaro.brc.R;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class RecordingActivityTest {

    private static String sentence(RecordingActivity screen) {
        return ((TextView) ((TextSwitcher) screen.findViewById(R.id.sentence_switcher)).getCurrentView()).getText().toString();
    }

    private static int icon(RecordingActivity screen, int id) {
        return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recordPlayBackUploadAndSeeItInTheNote() throws Exception {
        // Every sound plays for a second; the test speaks into the microphone by writing the recorder's file.
        // Frames come with the clock, as on a device (the level meter animates while recording).
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        byte[] voice = "a recorded voice, longer than the 44 bytes of an empty file".getBytes(StandardCharsets.UTF_8);
        try (AppDriver app = new AppDriver()) {
            StageChooser stages = NoteActivityTest.openStageChooser(app, app.signIn());
            System.out.println("STEP 1");
            app.click(R.id.ic_mdr_mouth);
            System.out.println("STEP 2");
            app.click(R.id.mdr_start_read);
            System.out.println("STEP 3");
            RecordingActivity recording = app.waitForScreen(RecordingActivity.class);
            System.out.println("STEP 4");
            ShadowDialog.getLatestDialog().findViewById(R.id.book_action).performClick();
            System.out.println("STEP 5");

            // The sentences picked for the speaking stage.
            app.waitFor("sentences", () -> "1 / 2".equals(((TextView) recording.findViewById(R.id.sentence_cursor)).getText().toString()));
            System.out.println("STEP 6");
            assertEquals("Sam wakes up.", sentence(recording));
            System.out.println("STEP 7");

            app.click(R.id.record_status);
            System.out.println("STEP 8");
            assertEquals(recording.getString(R.string.record_stop_guide), ((TextView) recording.findViewById(R.id.record_guide)).getText().toString());
            System.out.println("STEP 9");
            File[] files = new File(recording.getExternalFilesDir(null), "recording").listFiles();
            System.out.println("STEP 10");
            Files.write(files[0].toPath(), voice);
            System.out.println("STEP 11");
            app.click(R.id.record_status);
            System.out.println("STEP 12");
            assertEquals(View.VISIBLE, recording.findViewById(R.id.recording_listen).getVisibility());
            System.out.println("STEP 13");

            // Uploaded: the server keeps the sentence and serves the recorded sound.
            app.waitFor("upload", () -> {
                try {
                    return app.account("reader1").getAsJsonArray("sentences").size() == 1;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            System.out.println("STEP 14");
            JsonObject uploaded = app.account("reader1").getAsJsonArray("sentences").get(0).getAsJsonObject();
            System.out.println("STEP 15");
            assertEquals(1, uploaded.get("sidx").getAsInt());
            System.out.println("STEP 16");
            assertEquals(1000, uploaded.get("duration").getAsLong());
            System.out.println("STEP 17");
            assertArrayEquals(voice, new URL(uploaded.get("sound_url").getAsString()).openStream().readAllBytes());
            System.out.println("STEP 18");

            // Play it back: pause icon while it plays, play icon when it is over.
            app.click(R.id.record_play);
            System.out.println("STEP 19");
            app.waitFor("playing", () -> icon(recording, R.id.record_play) == R.drawable.ic_record_pause);
            System.out.println("STEP 20");
            app.waitFor("played", () -> icon(recording, R.id.record_play) == R.drawable.ic_record_play);
            System.out.println("STEP 21");

            app.click(R.id.record_next);
            System.out.println("STEP 22");
            assertEquals("Sam eats an apple.", sentence(recording));
            System.out.println("STEP 23");
            assertEquals(View.VISIBLE, recording.findViewById(R.id.record_done).getVisibility());
            System.out.println("STEP 24");

            // Done: the stage is complete on the server; leaving goes back to the stage chooser.
            app.click(R.id.record_done);
            System.out.println("STEP 25");
            Dialog complete = ShadowDialog.getLatestDialog();
            System.out.println("STEP 26");
            app.waitFor("stage 4 complete", () -> {
                try {
                    return app.account("reader1").getAsJsonArray("books").get(0).getAsJsonObject().get("s4c").getAsInt() == 1;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            System.out.println("STEP 27");
            complete.findViewById(R.id.button_second).performClick();
            System.out.println("STEP 28");
            app.waitFor("back at the stages", () -> app.top() == stages);
            System.out.println("STEP 29");

            // The note lists the recording, and plays it from the server.
            app.click(R.id.mdr_read_note);
            System.out.println("STEP 30");
            NoteActivity note = app.waitForScreen(NoteActivity.class);
            System.out.println("STEP 31");
            RecyclerView recordings = note.findViewById(R.id.note_recording);
            System.out.println("STEP 32");
            app.waitFor("recordings", () -> recordings.getAdapter() != null);
            System.out.println("STEP 33");
            app.click(R.id.note_tab_recordings);
            System.out.println("STEP 34");
            assertEquals(List.of("Sam wakes up."), NoteActivityTest.rows(recordings, R.id.sentence));
            System.out.println("STEP 35");
            View row = recordings.getChildAt(0);
            System.out.println("STEP 36");
            row.performClick();
            System.out.println("STEP 37");
            assertEquals(View.VISIBLE, row.findViewById(R.id.sentence_progress).getVisibility());
            System.out.println("STEP 38");
            app.waitFor("played in the note", () -> row.findViewById(R.id.sentence_progress).getVisibility() == View.GONE);
            System.out.println("STEP 39");
        }
    }
}
