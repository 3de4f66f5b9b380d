/*
 * Parses small XML books with XmlBookParser into an LObject tree and reads it by name.
 * getChildObject gives one child, getChildArray all children of a name, getValue an attribute, and
 * the value field an element's own text. parseContent takes bytes, while parseFile takes a path
 * and returns null for a missing file.
 */
package lib.xmlparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The book XML model: a small content.xml and search.xml as book-format.md describes them. */
@RunWith(RobolectricTestRunner.class)
public class XmlBookParserTest {

    /**
     * The sample has an entity in the title, a lower-case group attribute, two file children, a
     * URL with whitespace around it, and an mcq with two custom children.
     */
    private static final String CONTENT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<spindlebook totalPage=\"2\" width=\"768\" height=\"1024\">\n"
            + "  <bid>B001</bid>\n  <title>Sample &amp; Book</title>\n"
            + "  <pageinfo>\n"
            + "    <page Index=\"1\">\n"
            + "      <audio Index=\"1\" Rect=\"20,900,96,96\" Icon=\"0\" autoplay=\"on\" group=\"2\">\n"
            + "        <file Path=\"p1.mp3\" Language=\"US\"/>\n        <file Path=\"p1gb.mp3\" Language=\"GB\"/>\n"
            + "      </audio>\n"
            + "      <web Rect=\"0,0,10,10\" Icon=\"0\">\n        http://127.0.0.1/page\n      </web>\n"
            + "    </page>\n"
            + "    <page Index=\"2\">\n"
            + "      <mcq Index=\"1\" Rect=\"300,600,160,80\" ChoiceType=\"custom\" Answer=\"2\" Scorable=\"true\">\n"
            + "        <custom answer=\"Y\">yes</custom><custom>no</custom>\n"
            + "      </mcq>\n"
            + "    </page>\n"
            + "  </pageinfo>\n"
            + "</spindlebook>\n";

    @Test
    public void parsesBookTree() {
        LObject doc = new XmlBookParser().parseContent(CONTENT.getBytes(StandardCharsets.UTF_8));
        // parseContent returns a document node, and the root element is its child.
        LObject book = doc.getChildObject("spindlebook");
        assertEquals("2", book.getValue("totalPage"));
        assertEquals("B001", book.getChildObject("bid").value);
        // The &amp; entity comes back as a plain ampersand.
        assertEquals("Sample & Book", book.getChildObject("title").value);
        // A child that is absent gives null.
        assertNull(book.getChildObject("author"));

        ArrayList<LObject> pages = book.getChildObject("pageinfo").getChildArray("page");
        assertEquals(2, pages.size());
        LObject audio = pages.get(0).getChildObject("audio");
        assertEquals("audio", audio.name);
        assertEquals("2", audio.getValue("group"));
        // Attribute names are case-sensitive: "group" is found and "Group" is not.
        assertNull(audio.getValue("Group"));
        assertEquals("GB", audio.getChildArray("file").get(1).getValue("Language"));
        // The whitespace and line breaks around an element's text are trimmed.
        assertEquals("http://127.0.0.1/page", pages.get(0).getChildObject("web").value);
        // With no child of that name, getChildArray gives null rather than an empty list.
        assertNull(pages.get(0).getChildArray("mcq"));

        LObject mcq = pages.get(1).getChildObject("mcq");
        // 2 matches the mcq's two custom children.
        assertEquals(2, mcq.size());
        ArrayList<LObject> customs = mcq.getChildArray("custom");
        assertEquals("Y", customs.get(0).getValue("answer"));
        assertEquals("no", customs.get(1).value);

        // Callers remove entries from the list in place; the tree keeps them.
        Iterator<LObject> it = customs.iterator();
        it.next();
        it.remove();
        assertEquals(1, customs.size());
        // Removing one entry leaves the returned list at 1, while a fresh getChildArray call still
        // gives both.
        assertEquals(2, mcq.getChildArray("custom").size());
    }

    @Test
    public void pageTextLeavesOutChildText() throws Exception {
        File search = File.createTempFile("search", ".xml");
        Files.write(search.toPath(), "<spindlebook><page><num>3</num>A cat\nsat.</page></spindlebook>"
                .getBytes(StandardCharsets.UTF_8));
        LObject page = new XmlBookParser().parseFile(search.getPath()).getChildObject("spindlebook").getChildObject("page");
        // The page's text is only its own text, with the inner line break kept; the "3" inside num
        // is left out.
        assertEquals("A cat\nsat.", page.value);
        assertEquals("3", page.getChildObject("num").value);
    }

    @Test
    public void missingFileGivesNull() {
        // search.xml is optional: a book without it must leave the search index as it was.
        assertNull(new XmlBookParser().parseFile("/no/such/search.xml"));
    }
}
