/*
 * Builds a one-page book on disk before each test, points the static session, book and image
 * settings at it, and loads its page index. Each test then starts the focus or exercise screen
 * with the intent its button uses, and finds views by type through find. Each test also posts
 * events on the EventBus to open media panels, and idles the main looper so the posted work runs.
 * The controller saved by each test is destroyed in tearDown.
 */
package com.taldaro.viewer.focus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.taldaro.event.EventBus;
import com.taldaro.session.UserSession;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.answer.McqView2;
import com.taldaro.viewer.answer.RevealButton;
import com.taldaro.viewer.cache.BookPageIndex;
import com.taldaro.viewer.cache.PageImages;
import com.taldaro.viewer.event.VideoArgs;
import com.taldaro.viewer.panel.VideoControlView;
import com.taldaro.viewer.res.R;
import com.taldaro.viewer.video.SubtitleTrack;
import com.taldaro.viewer.view.audio.AudioFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The focus and exercise screens: areas of a page, zoomed, with their quizzes. */
@RunWith(RobolectricTestRunner.class)
public class AbsCropActivityTest {

    /**
     * The mcq's answer is 2. The focus group 1 rect and the exercise's order and UniqueID are the
     * values the intents below pass.
     */
    private static final String CONTENT = "<spindlebook totalPage=\"1\" width=\"768\" height=\"1024\">"
            + "<bid>F1</bid><title>Focus</title><pageinfo><page Index=\"1\">"
            + "<mcq Index=\"1\" Rect=\"100,100,160,80\" ChoiceNum=\"3\" ChoiceType=\"m3\" Answer=\"2\" Scorable=\"true\"/>"
            + "<focus Rect=\"0,0,700,700\" Group=\"1\"><revealanswer Rect=\"600,600,50,50\"/></focus>"
            + "<exercise Rect=\"0,0,700,700\" Order=\"1\" UniqueID=\"EX1\"/>"
            + "</page></pageinfo></spindlebook>";

    /**
     * Set by whichever test starts a screen. Every test must assign it, because tearDown calls
     * through it unconditionally.
     */
    private ActivityController<?> controller;

    @After
    public void tearDown() {
        // Detaches the screen's views, so they leave the event bus.
        controller.pause().stop().destroy();
    }

    @Before
    public void setUp() throws Exception {
        // A player left by an earlier test runs on a looper that has stopped: start as a new process does.
        ReflectionHelpers.setStaticField(AudioFragment.class, "instance", null);
        File book = Files.createTempDirectory("book").toFile();
        new File(book, "info").mkdirs();
        new File(book, "img").mkdirs();
        Files.write(new File(book, "info/content.ipf").toPath(), CONTENT.getBytes(StandardCharsets.UTF_8));
        // The page 1 image is the fixed ASCII prefix followed by a blank PNG of the book's 768 by
        // 1024 size.
        try (FileOutputStream out = new FileOutputStream(new File(book, "img/0001.ipf"))) {
            out.write("iportfolio".getBytes(StandardCharsets.US_ASCII));
            Bitmap.createBitmap(768, 1024, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        UserSession.setLoggedIn(true);
        UserSession.setUserId(RuntimeEnvironment.getApplication(), "reader1");
        BookConfig.bookId = book.getName();
        BookConfig.bookDir = book.getPath();
        PageImages.setRootPath(book.getPath());
        // PageImages keeps its root and names statically, so they are reset here to this test's
        // book.
        PageImages.resetImageNames();
        BookPageIndex.loadContent(RuntimeEnvironment.getApplication(), book.getPath() + File.separator, book.getName());
    }

    /** The focus screen as FocusButton opens it: answer the page's quiz, then reveal its key. */
    @Test
    public void answerAndRevealOnTheFocusedArea() throws Exception {
        FocusActivity activity = startFocus();
        View clear = activity.findViewById(R.id.clear);
        McqView2 mcq = find(activity.getWindow().getDecorView(), McqView2.class);
        assertNotNull(mcq);

        mcq.performClick();
        ViewGroup row = activity.findViewById(R.id.CHOICE_LAYOUT);
        ((ToggleButton) row.getChildAt(0)).performClick();
        assertFalse(mcq.isAnswerCorrect());

        activity.findViewById(R.id.draw).performClick();
        RevealButton reveal = find(activity.getWindow().getDecorView(), RevealButton.class);
        // Revealing replaces the chosen answer with the key, so the mcq becomes correct and the
        // reveal button is hidden.
        reveal.performClick();
        assertTrue(mcq.isAnswerCorrect());
        assertEquals(View.GONE, reveal.getVisibility());

        // A book audio link on the area opens the audio panel, which plays it with its script, the part read highlighted;
        // a tap on a part plays from there.
        new File(PageImages.rootPath, "subtitle").mkdirs();
        // The cue runs from 0 to 2 s. An inline timestamp at 1 s splits it into two words, "Hello"
        // and "there", and the first word is highlighted while playback is before 1 s.
        Files.write(new File(PageImages.rootPath, "subtitle/a1.ipf").toPath(),
                "WEBVTT\n\n00:00.000 --> 00:02.000\nHello <00:00:01.000>there\n".getBytes(StandardCharsets.UTF_8));
        ArrayList<SubtitleTrack> script = new ArrayList<>();
        script.add(new SubtitleTrack("a1.ipf", "eng"));
        EventBus.post(new VideoArgs.VideoSession(PageImages.rootPath + "resource/a1.mp3", true, null, script));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.audioControl).isShown() && AudioFragment.getInstance().isPlaying());
        ViewGroup words = activity.findViewById(R.id.karaoke_flow_layout);
        TextView hello = (TextView) words.getChildAt(0), there = (TextView) words.getChildAt(1);
        assertEquals("there", there.getText().toString());
        assertTrue(hello.isSelected() && !there.isSelected());
        // Tapping the second word moves the highlight to it once the looper has run.
        there.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(there.isSelected() && !hello.isSelected());

        // Clear, once confirmed, takes the answers off the area.
        clear.performClick();
        // Clear only takes effect after its confirmation dialog is accepted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(mcq.hasStoredAnswer());
        assertFalse(mcq.isAnswerCorrect());
    }

    /** The exercise screen as ExerciseButton opens it: check marks the answers, submit shows the solution. */
    @Test
    public void checkThenSubmitAnExercise() {
        // Extras page 1, order 1 and exerciseUID EX1 select the exercise described in CONTENT.
        Intent intent = new Intent("spindle.intent.action.Exercise").setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("page", 1).putExtra("order", 1).putExtra("exerciseUID", "EX1");
        ActivityController<ExerciseActivity> started = Robolectric.buildActivity(ExerciseActivity.class, intent).setup();
        controller = started;
        ExerciseActivity activity = started.get();
        ShadowLooper.idleMainLooper();
        McqView2 mcq = find(activity.getWindow().getDecorView(), McqView2.class);
        mcq.performClick();
        ViewGroup row = activity.findViewById(R.id.CHOICE_LAYOUT);
        ((ToggleButton) row.getChildAt(0)).performClick();

        // Check marks the mcq as checked while it stays incorrect, and leaves the answers
        // editable.
        activity.findViewById(R.id.checkButton).performClick();
        assertTrue(mcq.isChecked());
        assertFalse(mcq.isAnswerCorrect());
        // A wrong answer is not called correct: the button still offers the check.
        assertEquals(activity.getString(R.string.checkAnswers), ((TextView) activity.findViewById(R.id.checkButton)).getText().toString());

        // Submit replaces the answer with the solution and disables the mcq.
        activity.findViewById(R.id.submitButton).performClick();
        assertTrue(mcq.isAnswerCorrect());
        assertFalse(mcq.isEnabled());
    }

    /** A video opened on the focus screen plays in a panel over the page, with its subtitles offered. */
    @Test
    public void videoPlaysWithSubtitles() throws Exception {
        new File(PageImages.rootPath, "subtitle").mkdirs();
        Files.write(new File(PageImages.rootPath, "subtitle/s1.ipf").toPath(),
                "WEBVTT\n\n00:00.500 --> 00:02.000\nHello there\n".getBytes(StandardCharsets.UTF_8));
        new File(PageImages.rootPath, "resource").mkdirs();
        // The video file is 100 zero bytes. It only has to exist, since the shadowed VideoView
        // decodes nothing.
        Files.write(new File(PageImages.rootPath, "resource/v1.vpf").toPath(), new byte[100]);
        FocusActivity activity = startFocus();

        // What a video link posts when the book's videos play in the panel (ContentLauncher.openVideoFile).
        ArrayList<SubtitleTrack> tracks = new ArrayList<>();
        tracks.add(new SubtitleTrack("s1.ipf", "eng"));
        EventBus.post(new VideoArgs.VideoState(PageImages.rootPath + "resource/v1.vpf", tracks, 103, false));
        ShadowLooper.idleMainLooper();
        VideoControlView video = find(activity.getWindow().getDecorView(), VideoControlView.class);
        assertNotNull(video);
        assertTrue(find(video, VideoView.class).isPlaying());
        TextView language = activity.findViewById(R.id.video_subtitle_label);
        // The track's language "eng" is shown in upper case.
        assertEquals("ENG", language.getText().toString());
    }

    /** Starts the focus screen the way FocusButton does, on the page's focus group 1. */
    private FocusActivity startFocus() {
        // The extras are focus group 1, page 1 and the same rect as the focus in CONTENT.
        Intent intent = new Intent("spindle.intent.action.Focus").setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("group_id", 1).putExtra("page", 1).putExtra("rect", "0,0,700,700");
        ActivityController<FocusActivity> started = Robolectric.buildActivity(FocusActivity.class, intent).setup();
        controller = started;
        ShadowLooper.idleMainLooper();
        return started.get();
    }

    /**
     * Searches depth first, checking the view itself before its children. It returns the first
     * view of the type, or null when the subtree has none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
