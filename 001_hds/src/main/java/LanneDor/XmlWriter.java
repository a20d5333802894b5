/*
 * Builds an XML document in a StringBuilder. The open stack holds the names of unclosed elements,
 * so endElement knows which tag to close. tagOpen marks a start tag still missing its '>', which
 * lets writeAttribute add to it. hasText keeps an end tag on the line of its text. Each
 * startElement needs a matching endElement, and toBytes encodes the result as UTF-8; namespace
 * arguments are not written.
 */
package LanneDor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes an XML document element by element. A start tag stays open for writeAttribute until text
 * or a child is written; with an indent, each element starts on its own line.
 */
class XmlWriter {
    private final StringBuilder out = new StringBuilder();
    private final Deque<String> open = new ArrayDeque<>();
    private String indent = "";
    private boolean tagOpen = false;
    private boolean hasText = false;

    /** The listener and owner of the component; this writer raises no events. */
    XmlWriter(Object listener, Object owner) {
    }

    void setIndent(String indent) {
        this.indent = indent == null ? "" : indent;
    }

    void writeDeclaration(String version, boolean withEncoding, boolean standalone) {
        out.append("<?xml version=\"").append(version).append('"');
        if (withEncoding) {
            out.append(" encoding=\"utf-8\"");
        }
        if (standalone) {
            out.append(" standalone=\"yes\"");
        }
        out.append("?>");
    }

    void startElement(String name, String namespace) {
        closeTag();
        // The depth is the number of open ancestors; newLine adds nothing while the output is
        // empty.
        newLine(open.size());
        out.append('<').append(name);
        open.push(name);
        tagOpen = true;
        hasText = false;
    }

    void writeAttribute(String name, String namespace, String value) {
        if (!tagOpen) {
            throw new CalendarException(1203, "No open start tag for attribute " + name + ".");
        }
        // escape covers &, < and >; quotes are replaced as well because the value sits inside
        // double quotes.
        out.append(' ').append(name).append("=\"").append(escape(value).replace("\"", "&quot;")).append('"');
    }

    void writeText(String text) {
        closeTag();
        out.append(escape(text));
        hasText = true;
    }

    void endElement() {
        // Popping an empty stack throws NoSuchElementException, so an unmatched endElement fails
        // here.
        String name = open.pop();
        // If nothing was written since the start tag, the element closes itself, as in "<a/>".
        if (tagOpen) {
            out.append("/>");
            tagOpen = false;
        } else {
            // After child elements, the end tag goes on its own line at the parent's depth; after
            // text it stays inline, as in "<a>x</a>".
            if (!hasText) {
                newLine(open.size());
            }
            out.append("</").append(name).append('>');
        }
        hasText = false;
    }

    void writeElement(String name, String namespace, String text) {
        startElement(name, namespace);
        // Null or empty text yields a self-closing element.
        if (text != null && text.length() > 0) {
            writeText(text);
        }
        endElement();
    }

    byte[] toBytes() {
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void closeTag() {
        if (tagOpen) {
            out.append('>');
            tagOpen = false;
        }
    }

    private void newLine(int depth) {
        if (indent.length() > 0 && out.length() > 0) {
            // With indent "  " at depth 2, this writes a newline and four spaces.
            out.append('\n').append(indent.repeat(depth));
        }
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
