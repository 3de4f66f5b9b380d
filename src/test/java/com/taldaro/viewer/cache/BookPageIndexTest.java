/*
 * Writes a one-page book description into a fresh temporary directory before each test and loads
 * it into BookPageIndex's static index. The tests then query that index by page number for media,
 * questions and read-aloud audio.
 */
package com.taldaro.viewer.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The per-page index built from a book's info/content.xml: pages by their 1-based Index, media
 * kept only with a whole Rect and an Icon, questions only with a Rect, and the read-aloud audio
 * chosen by autoplay and voice.
 */
@RunWith(RobolectricTestRunner.class)
public class BookPageIndexTest {

    /**
     * Only page 2 is described. Each entry tests one rule: quiet.mp3 lacks autoplay, the video's
     * Rect has three parts, the image's Icon is "x", and the saq's Rect has two parts.
     */
    private static final String CONTENT = "<spindlebook totalPage=\"2\" width=\"768\" height=\"1024\">"
            + "<bid>IX1</bid><title>Index</title><pageinfo>"
            + "<page Index=\"2\">"
            + "<audio Index=\"1\" Rect=\"1,1,10,10\" Icon=\"0\"><file Path=\"quiet.mp3\" Language=\"US\"/></audio>"
            + "<audio Index=\"2\" Rect=\"1,1,10,10\" Icon=\"0\" autoplay=\"on\">"
            + "<file Path=\"us.mp3\" Language=\"US\"/><file Path=\"gb.mp3\" Language=\"GB\"/></audio>"
            + "<video Index=\"3\" Rect=\"1,1,10\" Icon=\"0\"><file Path=\"v.mp4\"/></video>"
            + "<image Index=\"4\" Rect=\"1,1,10,10\" Icon=\"x\"><file Path=\"i.png\"/></image>"
            + "<pagelink Index=\"1\" Rect=\"5,5,10,10\" Icon=\"1\"/>"
            + "<saq Index=\"2\" Rect=\"1,2\" Answer=\"a\"/>"
            + "<mcq Index=\"1\" Rect=\"1,2,3,4\" ChoiceNum=\"3\" Answer=\"1\"/>"
            + "</page></pageinfo></spindlebook>";

    @Before
    public void setUp() throws Exception {
        File book = Files.createTempDirectory("book").toFile();
        new File(book, "info").mkdirs();
        Files.write(new File(book, "info/content.ipf").toPath(), CONTENT.getBytes(StandardCharsets.UTF_8));
        Context context = RuntimeEnvironment.getApplication();
        // The book path is passed with a trailing separator, and the id matches the bid in
        // CONTENT.
        BookPageIndex.loadContent(context, book.getPath() + File.separator, "IX1");
    }

    @Test
    public void mediaAndQuestionsAreIndexedByPageWithValidRects() {
        // Media come in media-type order (pagelink before audio); the video with three Rect parts
        // and the image whose Icon is not a number are dropped.
        assertEquals(3, BookPageIndex.getMediaItems(2).size());
        assertEquals("pagelink", BookPageIndex.getMediaItems(2).get(0).name);
        assertEquals("audio", BookPageIndex.getMediaItems(2).get(2).name);
        // The saq with a two-part Rect is dropped and only the mcq is kept. Page 1 has no entry,
        // so its lookup returns null rather than an empty list.
        assertEquals(1, BookPageIndex.getQuestions(2).size());
        assertEquals("mcq", BookPageIndex.getQuestions(2).get(0).name);
        assertNull(BookPageIndex.getQuestions(1));
    }

    @Test
    public void readAloudAudioIsTheAutoplayFileInTheChosenVoice() {
        // The voice is given in lower case but the files say "US" and "GB", so matching ignores
        // case. quiet.mp3 is never chosen despite its US file, because it lacks autoplay.
        assertEquals("us.mp3", BookPageIndex.findAudioPath(2, "us"));
        assertEquals("gb.mp3", BookPageIndex.findAudioPath(2, "gb"));
        assertNull(BookPageIndex.findAudioPath(2, "au"));
        assertNull(BookPageIndex.findAudioPath(1, "us"));
    }
}
