/*
 * Builds an LObject tree with a pull parser. A stack of open elements and a parallel stack of text
 * buffers move together. A start tag attaches a new node to the element on top and pushes it with
 * a fresh buffer. Text goes into the top buffer. An end tag pops both stacks and stores the
 * trimmed text as the value. Any failure prints the stack trace and returns null.
 */
package lib.xmlparser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayDeque;

/**
 * Parses book XML (content.xml, search.xml) into an {@link LObject} tree. Both methods return the
 * document node, whose only child is the root element, or null when the input cannot be read or parsed.
 */
public class XmlBookParser {

    /** Parses XML held in memory, e.g. a decrypted book file. */
    public LObject parseContent(byte[] bytes) {
        // A null array gives null straight away instead of an exception.
        return bytes == null ? null : parse(new ByteArrayInputStream(bytes));
    }

    /** Parses a plain XML file. */
    public LObject parseFile(String path) {
        // The stream is closed by try-with-resources. A missing or unreadable file ends in the
        // catch block and returns null.
        try (InputStream in = new FileInputStream(path)) {
            return parse(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private LObject parse(InputStream in) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the XML declaration, or use its
            // default.
            parser.setInput(in, null);
            LObject document = new LObject();
            ArrayDeque<LObject> open = new ArrayDeque<>();
            ArrayDeque<StringBuilder> texts = new ArrayDeque<>();
            // The document node sits at the bottom of both stacks. Its own buffer is never popped,
            // so its value stays empty.
            open.push(document);
            texts.push(new StringBuilder());
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    LObject element = new LObject();
                    element.name = parser.getName();
                    for (int i = 0; i < parser.getAttributeCount(); i++)
                        element.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    // The element is attached to its parent before it is pushed, which keeps
                    // document order in the child list.
                    open.peek().children.add(element);
                    open.push(element);
                    texts.push(new StringBuilder());
                } else if (event == XmlPullParser.TEXT) {
                    // Text goes only to the innermost open element. Text that follows a closed
                    // child is added to the parent's buffer. For example, in <a>x<b>y</b>z</a>, a
                    // gets "xz" and b gets "y".
                    texts.peek().append(parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    // Both stacks are popped in step, so each element receives the text gathered
                    // since its own start tag.
                    open.pop().value = texts.pop().toString().trim();
                }
            }
            return document;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
