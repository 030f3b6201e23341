package com.briterex.myet8;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads one command from the web page, for example
 * {@code <FlashGame Action='PRELOAD' SentencesUrlPrefix='http://h/L1/' SentencesExt='owv'><Sentence Index='0' Url='s0.owv' /></FlashGame>}.
 * Every attribute of the FlashGame element can be read with getAttribute; each Sentence child
 * becomes one entry of sentences.
 */
public class FlashGameXML {

    /**
     * startIndex and endIndex are 0 when the attribute is missing.
     */
    public static class Sentence {
        public String strIndex;
        public String strOWVUrl;
        public int startIndex;
        public int endIndex;
    }

    /**
     * Only parse creates these objects; the attribute map has no public setter.
     */
    public class FlashGameClass {
        public String action;
        public String sentencesUrlPrefix;
        public String sentencesExt;
        public ArrayList<Sentence> sentences = new ArrayList<Sentence>();
        private HashMap<String, String> attributes = new HashMap<String, String>();

        /**
         * Returns null when the command has no such attribute.
         */
        public String getAttribute(String name) {
            return attributes.get(name);
        }
    }

    /**
     * Escapes each & that does not already start an entity (&amp; &lt; &gt; &quot; &apos; &#38;
     * &#x26;). For example "a&b&amp;c" becomes "a&amp;b&amp;c".
     */
    public String EscapeAndCharacter(String strCommand) {
        // Only these five names and numeric references count as entities. For example, "&nbsp;"
        // becomes "&amp;nbsp;".
        return strCommand.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;");
    }

    /**
     * Returns null when the root element is not FlashGame or has no Action attribute. A
     * StartIndex or EndIndex that is not a number is reported as an XmlPullParserException.
     */
    public FlashGameClass parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");

        FlashGameClass fg = null;
        boolean isRoot = true;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                // Only the first start tag is checked as the root. Later FlashGame tags are
                // neither root nor Sentence and are ignored.
                if (isRoot) {
                    isRoot = false;
                    if (!parser.getName().equals("FlashGame")) {
                        return null;
                    }
                    fg = new FlashGameClass();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        // All attributes are kept, with their names as written. Lookups are
                        // case-sensitive.
                        fg.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    fg.action = fg.getAttribute("Action");
                    if (fg.action == null) {
                        return null;
                    }
                    fg.sentencesUrlPrefix = fg.getAttribute("SentencesUrlPrefix");
                    fg.sentencesExt = fg.getAttribute("SentencesExt");
                } else if (parser.getName().equals("Sentence")) {
                    Sentence sentence = new Sentence();
                    sentence.strIndex = parser.getAttributeValue(null, "Index");
                    sentence.strOWVUrl = parser.getAttributeValue(null, "Url");
                    sentence.startIndex = ParseIndex(parser, "StartIndex");
                    sentence.endIndex = ParseIndex(parser, "EndIndex");
                    fg.sentences.add(sentence);
                }
            }
            eventType = parser.next();
        }
        // The result is also null when the document has no element at all.
        return fg;
    }

    // A missing attribute gives 0.
    private int ParseIndex(XmlPullParser parser, String name) throws XmlPullParserException {
        String value = parser.getAttributeValue(null, name);
        if (value == null) {
            return 0;
        }
        try {
            // The value is trimmed, so " 12 " gives 12. Negative numbers are accepted.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new XmlPullParserException(name + " is not a number: " + value, parser, e);
        }
    }
}
