/*
 * Unit tests of FlashGameXML: how it escapes bare ampersands before parsing, how it reads
 * attributes and Sentence elements, and which commands give no result. The last test also sends
 * broken commands through MyETCommandHandler and expects the empty JSONP value for each one.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

/** The command parser every command of jobs 3-10 goes through. */
@RunWith(RobolectricTestRunner.class)
public class FlashGameXMLTest {
    FlashGameXML xml = new FlashGameXML();

    FlashGameXML.FlashGameClass parse(String command) throws Exception {
        return xml.parse(new ByteArrayInputStream(xml.EscapeAndCharacter(command).getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsSentencesAndEscapesBareAmpersands() throws Exception {
        // Only an & that starts neither a known entity nor a well-formed numeric reference becomes
        // &amp;. By that rule, &#x; and the uppercase &#X26; count as bare.
        assertEquals("a&amp;b&amp;c &lt;&#38;&#x26;&amp;#x;&amp;#X26;&amp;", xml.EscapeAndCharacter("a&b&amp;c &lt;&#38;&#x26;&#x;&#X26;&"));
        FlashGameXML.FlashGameClass fg = parse("<FlashGame Action='PRELOAD' SentencesUrlPrefix='http://h/L1/?a=1&b=2&amp;c=3' "
                + "SentencesExt='owvs'><Sentence Index='0' Url='s0.owv' />\n"
                + "<Sentence Url='x&y.owvs' StartIndex=' 1' EndIndex='4' /></FlashGame>");
        assertEquals("PRELOAD", fg.action);
        assertEquals("http://h/L1/?a=1&b=2&c=3", fg.sentencesUrlPrefix);
        assertEquals("owvs", fg.getAttribute("SentencesExt"));
        assertNull(fg.getAttribute("APSessionID"));
        assertEquals(2, fg.sentences.size());
        FlashGameXML.Sentence s0 = fg.sentences.get(0), s1 = fg.sentences.get(1);
        assertEquals("0 s0.owv 0 0", s0.strIndex + " " + s0.strOWVUrl + " " + s0.startIndex + " " + s0.endIndex);
        // A Sentence without Index has a null strIndex. Missing StartIndex and EndIndex read as 0,
        // and ' 1' is trimmed to 1.
        assertEquals("null x&y.owvs 1 4", s1.strIndex + " " + s1.strOWVUrl + " " + s1.startIndex + " " + s1.endIndex);
        fg = parse("<FlashGame Action='UPLOAD_STUDENT_AUDIO' URL='u' Url='v' />");
        // Attribute names are case-sensitive, so URL and Url are kept apart.
        assertEquals("u v", fg.getAttribute("URL") + " " + fg.getAttribute("Url"));
    }

    @Test
    public void commandsThatDoNotParse() throws Exception {
        // A root other than FlashGame, or a FlashGame without Action, gives null rather than an
        // exception. A non-numeric StartIndex, however, throws.
        assertNull(parse("<Game Action='IS_ALIVE' />"));
        assertNull(parse("<FlashGame Verbose='x' />"));
        try {
            parse("<FlashGame Action='PRELOAD'><Sentence StartIndex='a' /></FlashGame>");
            fail();
        } catch (XmlPullParserException e) {
        }
        MyETCommandHandler handler = MyETCommandHandler.resetAndGetInstance();
        for (String bad : new String[] {"<FlashGame Action='LOG'", "IS_ALIVE", "<Game Action='LOG' />",
                "<FlashGame Action='NO_SUCH' />", "<FlashGame Action='PRELOAD'><Sentence StartIndex='a' /></FlashGame>"}) {
            assertEquals(bad, "({\"value\":\"\"})", handler.HandleCommand(bad, 1).strCmdResult);
        }
    }
}
