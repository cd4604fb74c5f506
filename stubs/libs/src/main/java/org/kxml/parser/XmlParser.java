// Stand-in for kXML 1's class org.kxml.parser.XmlParser: a pull parser over a Reader, handing
// the parsing on to kXML 2. At the end of the document each read gives an end-document event
// (type 8); a malformed document throws IOException.
package org.kxml.parser;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {
    private final KXmlParser parser = new KXmlParser();

    public XmlParser(Reader reader) throws IOException {
        try {
            parser.setInput(reader);
        } catch (XmlPullParserException e) {
            throw new IOException(e.getMessage());
        }
    }

    public ParseEvent read() throws IOException {
        int type;
        try {
            type = parser.next();
        } catch (XmlPullParserException e) {
            throw new IOException(e.getMessage());
        }
        switch (type) {
        case XmlPullParser.START_TAG:
            return new ParseEvent(64, parser.getName(), null);
        case XmlPullParser.END_TAG:
            return new ParseEvent(16, parser.getName(), null);
        case XmlPullParser.TEXT:
            return new ParseEvent(128, null, parser.getText());
        default:
            return new ParseEvent(8, null, null);
        }
    }
}
