/*
 * Exercises the static MimeHeaders helpers, which all work on a Vector of fields that the caller
 * owns. parse fills the Vector from CRLF-separated text, the lookups match names in any letter
 * case, and format writes the fields back with folded lines kept as they were read.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;
import org.junit.jupiter.api.Test;

class NetMimeHeadersTest {

    @Test
    void parsesLooksUpUnfoldsAndFormats() {
        Vector fields = new Vector();
        // The second line starts with a space, so it continues Subject instead of counting as a
        // field, which leaves three.
        MimeHeaders.parse(fields, "Subject: Hello\r\n world\r\nContent-Type: text/plain; name=\"a:b\"\r\nX-Note: one\r\n");
        assertEquals(3, fields.size());
        assertEquals("text/plain; name=\"a:b\"", MimeHeaders.getHeaderValue(fields, "content-type"));
        assertEquals("Hello world", MimeHeaders.unfold(MimeHeaders.getHeaderValue(fields, "SUBJECT")));
        assertTrue(MimeHeaders.containsHeader(fields, "x-note"));
        assertNull(MimeHeaders.findHeader(fields, "Date"));
        // A missing header gives null from findHeader but an empty string from getHeaderValue.
        assertEquals("", MimeHeaders.getHeaderValue(fields, "Date"));
        assertEquals("Subject: Hello\r\n world\r\nContent-Type: text/plain; name=\"a:b\"\r\nX-Note: one\r\n",
            MimeHeaders.format(fields));
    }

    @Test
    void quotedNameColonAndContinuationLines() {
        Vector fields = new Vector();
        // The colon inside quotes does not end the name; a line without a name extends the previous value;
        // a line without any colon is dropped.
        MimeHeaders.parse(fields, "\"X:Y\": 1\r\nA: first\r\n: second\r\nno colon here");
        assertEquals(2, fields.size());
        assertEquals("1", MimeHeaders.getHeaderValue(fields, "\"X:Y\""));
        assertEquals("first second", MimeHeaders.getHeaderValue(fields, "A"));
        // Only the trailing CRLF is dropped; a CRLF not followed by whitespace is no fold and
        // stays.
        assertEquals("a\r\nb", MimeHeaders.unfold("a\r\nb\r\n"));
    }
}
