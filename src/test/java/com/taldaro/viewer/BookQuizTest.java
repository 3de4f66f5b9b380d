package com.taldaro.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.viewpager.widget.ViewPager;

import com.belsalin.AppDriver;
import com.belsalin.bookshelf.StageChooser;
import com.taldaro.database.AnsweredStore;
import com.taldaro.database.NoteDao;
import com.taldaro.event.EventBus;
import com.taldaro.viewer.answer.CrosswordView;
import com.taldaro.viewer.answer.DotMatchView;
import com.taldaro.viewer.answer.DotMatchView2;
import com.taldaro.viewer.answer.McqView;
import com.taldaro.viewer.answer.McqView2;
import com.taldaro.viewer.answer.ShortAnswerView;
import com.taldaro.viewer.event.ViewerConstants;
import com.taldaro.viewer.layer.NoteLayer;
import com.taldaro.viewer.layer.QuizLayer;
import com.taldaro.viewer.media.AudioNoteView;
import com.taldaro.viewer.pen.PenCanvasView;
import com.taldaro.viewer.res.R;
import com.taldaro.viewer.ui.link.EndDotView;
import com.taldaro.viewer.ui.link.MatchDotView;
import com.taldaro.viewer.ui.link.SequenceDotView;
import com.taldaro.viewer.video.VideoActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The viewer's quizzes, pen, recording notes and video, reached from the app's start: signed in as reader1, the
 * book B001 downloaded and installed from the shelf, read from the stage chooser (a large screen, where the menu
 * fan and the quiz button show).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "large")
public class BookQuizTest {

    /** Shows a page as the thumbnails' jump does, and returns its quiz layer. */
    static QuizLayer page(BookActivity viewer, int page) {
        ViewPager pager = viewer.findViewById(R.id.PAGE_CONTROLLER);
        pager.setCurrentItem(page - 1, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < pager.getChildCount(); i++) {
            QuizLayer layer = pager.getChildAt(i).findViewById(R.id.QUIZ_SINGLE);
            if (layer != null && layer.getPageNumber() == page) return layer;
        }
        throw new AssertionError("page " + page + " not shown");
    }

    static <T extends View> T item(ViewGroup layer, Class<T> type) {
        for (int i = 0; i < layer.getChildCount(); i++)
            if (type.isInstance(layer.getChildAt(i))) return type.cast(layer.getChildAt(i));
        throw new AssertionError("no " + type.getSimpleName());
    }

    static String label(ViewGroup view) {
        for (int i = 0; i < view.getChildCount(); i++)
            if (view.getChildAt(i) instanceof TextView) return ((TextView) view.getChildAt(i)).getText().toString();
        return null;
    }

    /** Taps a text quiz or crossword cell and types into the answer box that opens. */
    static void type(BookActivity viewer, View target, String text) {
        target.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup input = viewer.findViewById(R.id.quiz_input);
        ((EditText) input.findViewById(R.id.answer_input)).setText(text);
        input.findViewById(R.id.reveal_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the quiz button (check) at the bottom of the page; it comes back when the menu fan closes. */
    static void check(AppDriver app) {
        View tool = app.top().findViewById(R.id.quiz_tool);
        if (!tool.isShown()) {
            app.click(R.id.menu_toggle);
            app.click(R.id.menu_toggle);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        app.click(R.id.quiz_tool);
    }

    @Test
    public void quizzesAreAnsweredCheckedAndShownAgain() throws Exception {
        try (AppDriver app = new AppDriver()) {
            BookActivity viewer = BookReadingTest.openBook(app);
            // multiple choice, symbol design: a wrong pick, checked
            QuizLayer layer = page(viewer, 2);
            McqView2 symbols = item(layer, McqView2.class);
            symbols.performClick();
            ViewGroup row = viewer.findViewById(R.id.CHOICE_LAYOUT);
            ((ToggleButton) row.getChildAt(2)).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("c", label(symbols));
            check(app);
            assertTrue(symbols.isChecked());
            assertFalse(symbols.isAnswerCorrect());

            // multiple choice with labelled options, and a short answer
            layer = page(viewer, 3);
            McqView options = item(layer, McqView.class);
            options.performClick();
            ((CheckBox) ((ViewGroup) viewer.findViewById(R.id.mcq_option_list)).getChildAt(0)).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("red", label(options));
            type(viewer, item(layer, ShortAnswerView.class), "Cat");
            assertTrue(item(layer, ShortAnswerView.class).isAnswerCorrect());

            // crossword: a word typed into its slot fills the row
            layer = page(viewer, 6);
            CrosswordView crossword = item(layer, CrosswordView.class);
            ViewGroup firstRow = (ViewGroup) item(crossword, TableLayout.class).getChildAt(0);
            type(viewer, firstRow.getChildAt(1), "sun");
            assertEquals("N", ((TextView) firstRow.getChildAt(2)).getText().toString().toUpperCase());

            // line matching: start dot 1 tapped, then end dot 2
            layer = page(viewer, 7);
            DotMatchView lines = item(layer, DotMatchView.class);
            View start = item(lines, MatchDotView.class);
            View end = null;
            for (int i = 0; i < lines.getChildCount(); i++)
                if (lines.getChildAt(i) instanceof EndDotView && ((EndDotView) lines.getChildAt(i)).getIndex() == 2) end = lines.getChildAt(i);
            start.performClick();
            end.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("1:2", lines.getAnswer());

            // dot sequence 1 -> 2 -> 3
            layer = page(viewer, 8);
            DotMatchView2 dots = item(layer, DotMatchView2.class);
            for (int index = 1; index <= 3; index++)
                for (int i = 0; i < dots.getChildCount(); i++)
                    if (dots.getChildAt(i) instanceof SequenceDotView && ((SequenceDotView) dots.getChildAt(i)).getIndex() == index)
                        dots.getChildAt(i).performClick();
            assertTrue(dots.isAnswerCorrect());
            check(app);

            // answers and marks are in the database
            AnsweredStore store = AnsweredStore.getInstance(viewer);
            assertEquals("3,", store.getAnswersByPage("B001", 2).get(1).quizAnswer);
            assertTrue(store.getAnswersByPage("B001", 2).get(1).quizResult);
            assertEquals("Cat", store.getAnswersByPage("B001", 3).get(3).quizAnswer);
            assertFalse(store.getAnswersByPage("B001", 3).get(3).quizResult);
            assertEquals("1:2", store.getAnswersByPage("B001", 7).get(8).quizAnswer);
            assertTrue(store.getAnswersByPage("B001", 8).get(9).quizResult);
            assertEquals("1::sun::false", store.getAnswersByPage("B001", 6).get(7).quizAnswer);

            // closed and opened again from the stage chooser: the answers and marks are shown again
            viewer.onBackPressed();
            app.waitForScreen(StageChooser.class);
            viewer = BookReadingTest.read(app);
            layer = page(viewer, 2);
            symbols = item(layer, McqView2.class);
            assertEquals("c", label(symbols));
            assertTrue(symbols.isChecked());
            assertEquals("red", label(item(page(viewer, 3), McqView.class)));
            firstRow = (ViewGroup) item(item(page(viewer, 6), CrosswordView.class), TableLayout.class).getChildAt(0);
            assertEquals("S", ((TextView) firstRow.getChildAt(0)).getText().toString().toUpperCase());
            assertTrue(item(page(viewer, 8), DotMatchView2.class).isAnswerCorrect());

            screenshot(viewer, 2);
        }
    }

    /** The quiz button on a page turned to: that page's state, a tap checks it, and a quick turn away and back keeps it. */
    @Test
    public void quizButtonFollowsThePage() throws Exception {
        try (AppDriver app = new AppDriver()) {
            BookActivity viewer = BookReadingTest.openBook(app);
            page(viewer, 2);
            TextView tool = viewer.findViewById(R.id.quiz_tool);
            assertEquals(viewer.getString(R.string.quiz_check), tool.getText().toString());
            tool.performClick();
            assertEquals(viewer.getString(R.string.quiz_checked), tool.getText().toString());

            BookReadingTest.pager(viewer).setCurrentItem(0, false);
            BookReadingTest.pager(viewer).setCurrentItem(1, false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.VISIBLE, tool.getVisibility());
        }
    }

    /** A finger drawn across the pen layer at height y (the canvas takes a point at most every 32 ms). */
    static void stroke(View canvas, float y) throws InterruptedException {
        float w = canvas.getWidth();
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w * 0.1f, y, 0));
        for (int i = 2; i <= 9; i++) {
            Thread.sleep(40);
            canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, w * i / 10f, y, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, w * 0.9f, y, 0));
    }

    static int pixel(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    static PenCanvasView pen(BookActivity viewer, int page) {
        QuizLayer layer = page(viewer, page);
        return item((ViewGroup) ((ViewGroup) layer.getParent()).findViewById(R.id.FRAME_SINGLE), PenCanvasView.class);
    }

    /** The pen from the menu fan: blue and thick, part rubbed out, kept for its page and drawn again. */
    @Test
    public void penDrawingIsKeptPerPage() throws Exception {
        try (AppDriver app = new AppDriver()) {
            BookActivity viewer = BookReadingTest.openBook(app);
            PenCanvasView canvas = pen(viewer, 1);
            BookReadingTest.menu(app, R.id.menu_timer);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            app.click(R.id.pen_color_blue);
            app.click(R.id.pen_thickness_thick);
            stroke(canvas, 100);
            stroke(canvas, 200);
            app.click(R.id.pen_color_eraser);
            stroke(canvas, 200);
            int x = canvas.getWidth() / 2;
            app.click(R.id.pen_close);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            page(viewer, 5);
            canvas = pen(viewer, 1);
            assertEquals(0xFF69A7FF, pixel(canvas, x, 100));
            assertEquals(0, pixel(canvas, x, 200));
            assertEquals(0, pixel(pen(viewer, 2), x, 100));
        }
    }

    /** A recording note from the menu fan, recorded with the microphone (Robolectric's MediaRecorder), sent to the server and kept. */
    @Test
    public void recordingNoteIsRecordedAndKept() throws Exception {
        try (AppDriver app = new AppDriver()) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
            BookActivity viewer = BookReadingTest.openBook(app);
            QuizLayer layer = page(viewer, 1);
            BookReadingTest.menu(app, R.id.menu_record);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            NoteLayer notes = ((ViewGroup) layer.getParent()).findViewById(R.id.NOTE_SINGLE);
            AudioNoteView note = item(notes, AudioNoteView.class);
            // Robolectric's MediaRecorder writes no file: when the recorder stops, sound is put where it recorded to.
            Object microphone = new Object() {
                @com.squareup.otto.Subscribe
                public void onStop(ViewerConstants.IndexedName stopped) throws java.io.IOException {
                    java.nio.file.Files.write(new java.io.File(stopped.name).toPath(), new byte[]{1, 2, 3});
                }
            };
            EventBus.register(microphone);
            View record = note.findViewById(R.id.record_button);
            record.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            record.performClick();
            EventBus.unregister(microphone);
            // done recording, then sent (confirmed) to the server, which keeps the sound
            note.findViewById(R.id.recording_note_stop).performClick();
            note.findViewById(R.id.recording_note_record).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // notes are kept by page index (the first page is 0)
            app.waitFor("the note kept as sent", () -> NoteDao.getInstance(viewer).getNotesForPage("B001", 0).stream().anyMatch(n -> n.recordSynced));
            java.util.List<com.taldaro.database.Note> saved = NoteDao.getInstance(viewer).getNotesForPage("B001", 0);
            assertEquals(1, saved.size());
            org.junit.Assert.assertArrayEquals(new byte[]{1, 2, 3}, java.nio.file.Files.readAllBytes(new java.io.File(app.data, "files/brc/"
                    + com.taldaro.session.UserSession.getUserId(viewer) + "/audio_file/B001_" + note.getNoteId() + ".mp3").toPath()));

            // the page shown again has its note
            page(viewer, 5);
            notes = ((ViewGroup) page(viewer, 1).getParent()).findViewById(R.id.NOTE_SINGLE);
            AudioNoteView shown = item(notes, AudioNoteView.class);
            assertEquals(saved.get(0).noteId, shown.getNoteId());
            // closed, it shows as a recorded note: a solid mark, not a blank white box
            int colour = ((android.graphics.drawable.GradientDrawable) shown.getBackground()).getColor().getDefaultColor();
            assertTrue(colour != android.graphics.Color.WHITE && android.graphics.Color.alpha(colour) == 255);
        }
    }

    /** The video on page 9 plays in the app's video screen (Robolectric's VideoView stands in for the decoder). */
    @Test
    public void videoPlaysFromThePage() throws Exception {
        try (AppDriver app = new AppDriver()) {
            BookActivity viewer = BookReadingTest.openBook(app);
            page(viewer, 9);
            BookReadingTest.clickLink(viewer, "video");
            // It plays in the page's panel with the book's subtitles; full screen takes them along.
            viewer.findViewById(R.id.video_full).performClick();
            VideoActivity video = app.waitForScreen(VideoActivity.class);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The installed book keeps its video as resource/v1.vpf; Robolectric's VideoView takes the path without decoding.
            String path = shadowOf((android.widget.VideoView) video.findViewById(R.id.videoView)).getVideoPath();
            assertTrue(path, path.endsWith("B001/resource/v1.vpf") && new java.io.File(path).isFile());
            assertEquals("ENG", ((TextView) video.findViewById(R.id.subtitleLanguage)).getText().toString());
        }
    }

    /** Draws the viewer showing a page into target/viewer-quiz.png. */
    static void screenshot(BookActivity viewer, int pageNumber) throws Exception {
        page(viewer, pageNumber);
        View root = viewer.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/viewer-quiz.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
