// Stand-in for kXML 1's class org.kxml.parser.ParseEvent: one event read by XmlParser, with
// its type (start tag 64, end tag 16, text 128, end of document 8), element name and text.
package org.kxml.parser;

public class ParseEvent {
    private final int type;
    private final String name;
    private final String text;

    ParseEvent(int type, String name, String text) {
        this.type = type;
        this.name = name;
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }
}
