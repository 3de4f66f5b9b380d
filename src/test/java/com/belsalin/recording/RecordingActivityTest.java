/*
 * Runs the speaking stage from start to finish against the stub server, from the stage chooser
 * through the sentence screen, a recording, its upload, playback, stage completion and the note's
 * recordings tab. A second test opens the recording screen for a book with no sentences.
 * ShadowMediaPlayer is given a provider that records every played source and reports a one-second
 * length. The list of played sources is how the test sees which URL was played.
 */
package com.belsalin.recording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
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
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RecordingActivityTest {

    /** The sentence last put in the switcher (Robolectric's ViewAnimator keeps its own current child). */
    private static List<String> sentences(RecordingActivity screen) {
        TextSwitcher switcher = screen.findViewById(R.id.sentence_switcher);
        // Both of the switcher's children are read because Robolectric does not reliably track
        // which one is showing. Callers therefore check with contains rather than comparing one
        // child.
        return List.of(((TextView) switcher.getChildAt(0)).getText().toString(), ((TextView) switcher.getChildAt(1)).getText().toString());
    }

    private static int icon(RecordingActivity screen, int id) {
        // Gives the resource id the button's current drawable was created from, so the play and
        // pause icons can be told apart.
        return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The server's account, or an empty one while the server is writing its file. */
    private static JsonObject account(AppDriver app) {
        // A read that fails while the server is rewriting its account file counts as "not yet", so
        // waitFor keeps polling instead of failing the test.
        try {
            return app.account("reader1");
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    @Test
    public void recordPlayBackUploadAndSeeItInTheNote() throws Exception {
        // Every sound plays for a second; the test speaks into the microphone by writing the recorder's file.
        // Frames come with the clock, as on a device (the level meter animates while recording).
        ShadowChoreographer.setPaused(true);
        List<DataSource> played = new ArrayList<>();
        // Every media source goes through this provider. It appends the source to played and
        // returns a length of 1000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // Without RECORD_AUDIO granted, the record button could not start the recorder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // These bytes stand in for the voice and are longer than the 44-byte empty file the string
        // mentions. The same bytes are compared later with what the server serves back.
        byte[] voice = "a recorded voice, longer than the 44 bytes of an empty file".getBytes(StandardCharsets.UTF_8);
        try (AppDriver app = new AppDriver()) {
            StageChooser stages = NoteActivityTest.openStageChooser(app, app.signIn());
            app.click(R.id.ic_mdr_mouth);
            app.click(R.id.mdr_start_read);
            RecordingActivity recording = app.waitForScreen(RecordingActivity.class);
            // The recording screen opens with a dialog, and its book_action button has to be
            // pressed before the sentences load.
            ShadowDialog.getLatestDialog().findViewById(R.id.book_action).performClick();

            // The sentences picked for the speaking stage.
            app.waitFor("sentences", () -> "1 / 2".equals(((TextView) recording.findViewById(R.id.sentence_cursor)).getText().toString()));
            // Either child may hold the current text, so the check is membership in both.
            assertTrue(sentences(recording).contains("Sam wakes up."));

            // Its pronunciation: the sound the replacement serves for the sentence.
            String sound = "http://127.0.0.1:18082/files/B001/resource/p1.mp3";
            app.click(R.id.sentence_listen);
            // The last source played must be the pronunciation URL for this sentence.
            assertEquals(DataSource.toDataSource(sound), played.get(played.size() - 1));
            // Confirms the stub server actually serves bytes at that URL, not just that the player
            // was pointed at it.
            assertTrue(new URL(sound).openStream().readAllBytes().length > 0);

            // The first click starts recording, and the guide text switches to the "stop" prompt.
            app.click(R.id.record_status);
            assertEquals(recording.getString(R.string.record_stop_guide), ((TextView) recording.findViewById(R.id.record_guide)).getText().toString());
            // The recorder has already created its output file here. The test takes files[0],
            // assuming it is the only file in the folder.
            File[] files = new File(recording.getExternalFilesDir(null), "recording").listFiles();
            // Overwrites the recorder's file before stopping, so that what gets uploaded is
            // exactly voice.
            Files.write(files[0].toPath(), voice);
            // The second click stops recording. After that the listen control becomes visible.
            app.click(R.id.record_status);
            assertEquals(View.VISIBLE, recording.findViewById(R.id.recording_listen).getVisibility());

            // Uploaded: the server keeps the sentence and serves the recorded sound.
            app.waitFor("upload", () -> account(app).has("sentences") && account(app).getAsJsonArray("sentences").size() == 1);
            JsonObject uploaded = app.account("reader1").getAsJsonArray("sentences").get(0).getAsJsonObject();
            // sidx 1 is the sentence that was current, the first of the two.
            assertEquals(1, uploaded.get("sidx").getAsInt());
            // 1000 is the length the media-info provider reports for every sound, so the upload
            // carries the player's duration.
            assertEquals(1000, uploaded.get("duration").getAsLong());
            // The server must return, byte for byte, what was written into the recorder's file.
            assertArrayEquals(voice, new URL(uploaded.get("sound_url").getAsString()).openStream().readAllBytes());

            // Play it back: pause icon while it plays, play icon when it is over.
            app.click(R.id.record_play);
            // The pause icon appears while the one-second clip plays, and the play icon comes back
            // when it ends. Both states are awaited in order.
            app.waitFor("playing", () -> icon(recording, R.id.record_play) == R.drawable.ic_record_pause);
            app.waitFor("played", () -> icon(recording, R.id.record_play) == R.drawable.ic_record_play);

            // Moving to the second and last sentence brings up the done button.
            app.click(R.id.record_next);
            assertTrue(sentences(recording).contains("Sam eats an apple."));
            assertEquals(View.VISIBLE, recording.findViewById(R.id.record_done).getVisibility());

            // Done: the stage is complete on the server; leaving goes back to the stage chooser.
            app.click(R.id.record_done);
            // The completion dialog is captured at once, before waiting, so that later dialogs
            // cannot replace it as the latest one.
            Dialog complete = ShadowDialog.getLatestDialog();
            // s4c on the account's first book turns to 1 when the speaking stage is recorded as
            // complete.
            app.waitFor("stage 4 complete", () -> account(app).has("books")
                    && account(app).getAsJsonArray("books").get(0).getAsJsonObject().get("s4c").getAsInt() == 1);
            // button_second in the completion dialog leaves the recording screen.
            complete.findViewById(R.id.button_second).performClick();
            // Compares instances, so the original chooser must be back on top and not a new one.
            app.waitFor("back at the stages", () -> app.top() == stages);

            // The note lists the recording, and plays it from the server.
            app.click(R.id.mdr_read_note);
            NoteActivity note = app.waitForScreen(NoteActivity.class);
            RecyclerView recordings = note.findViewById(R.id.note_recording);
            // Waits for the recordings adapter before switching to the recordings tab and reading
            // its rows.
            app.waitFor("recordings", () -> recordings.getAdapter() != null);
            app.click(R.id.note_tab_recordings);
            // The note lists the sentence text of each recording, here only the one uploaded.
            assertEquals(List.of("Sam wakes up."), NoteActivityTest.rows(recordings, R.id.sentence));
            View row = recordings.getChildAt(0);
            row.performClick();
            // A tap on the row plays the uploaded sound_url from the server, not the local file.
            assertEquals(DataSource.toDataSource(uploaded.get("sound_url").getAsString()), played.get(played.size() - 1));
            // The row's progress view shows while the clip plays and hides once the one-second
            // playback ends.
            assertEquals(View.VISIBLE, row.findViewById(R.id.sentence_progress).getVisibility());
            app.waitFor("played in the note", () -> row.findViewById(R.id.sentence_progress).getVisibility() == View.GONE);
        }
    }

    /** A book whose sentences do not come: the screen says so, and "next" leaves it as it is. */
    @Test
    public void withoutSentencesNextStaysPut() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.signIn();
            // B999 is a book the server has no sentences for. The extras are the ones the screen
            // reads when it is launched directly.
            app.open(new Intent(RuntimeEnvironment.getApplication(), RecordingActivity.class)
                    .putExtra("bid", "B999").putExtra("series", "x").putExtra("baseDir", app.data.getPath()));
            RecordingActivity recording = app.waitForScreen(RecordingActivity.class);
            String message = recording.getString(R.string.alert_sentence_not_found);
            // The "sentence not found" toast shows that loading failed.
            app.waitFor("no sentences", () -> message.equals(ShadowToast.getTextOfLatestToast()));
            app.click(R.id.record_next);
            // With no sentences, next must neither advance nor close the screen, so the same
            // activity stays on top.
            assertEquals(recording, app.top());
        }
    }
}
