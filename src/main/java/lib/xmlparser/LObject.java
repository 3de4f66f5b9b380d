/*
 * Holds one node of a tree built by XmlBookParser. Each node has a name, a trimmed text value, an
 * attribute map and an ordered child list. Lookups walk only the direct children in document
 * order, so deeper elements are reached by chaining calls from the document node down.
 */
package lib.xmlparser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One node of a parsed book XML document: an element with its attributes, its own text and its
 * child elements. The document node returned by the parser holds the root element as its child.
 */
public class LObject {
    /** The element's tag name; null for the document node. */
    public String name;
    /** The element's own text (not that of its children), trimmed; empty when it has none. */
    public String value = "";

    /**
     * Filled by the parser from the element's attributes. A repeated name keeps the last value
     * given.
     */
    final HashMap<String, String> attributes = new HashMap<>();
    /**
     * Child elements in document order, appended by the parser as each start tag is read.
     */
    final ArrayList<LObject> children = new ArrayList<>();

    /** The first child element with this tag, or null. */
    public LObject getChildObject(String name) {
        // Children always carry the tag name the parser gave them, so the equals call has a
        // non-null receiver. With duplicate tags, the earliest one wins.
        for (LObject child : children)
            if (child.name.equals(name)) return child;
        return null;
    }

    /** A new list of the child elements with this tag, in document order, or null when there are none. */
    public ArrayList<LObject> getChildArray(String name) {
        ArrayList<LObject> list = new ArrayList<>();
        for (LObject child : children)
            if (child.name.equals(name)) list.add(child);
        // Callers must test for null rather than for an empty list.
        return list.isEmpty() ? null : list;
    }

    /** The attribute's value, or null when the element has no attribute of that exact name. */
    public String getValue(String key) {
        return attributes.get(key);
    }

    /** The number of child elements. */
    public int size() {
        return children.size();
    }
}
