/*
 * Drives an XmlParser through its listener, recording each callback as a short string in events
 * ('<' plus path for start tags, '>' with path and text for end tags, '@' attributes, '#' CDATA,
 * '?' booleans) and then checking event order and the values reached by path. The cases cover XML
 * strings, a JSON file beginning with a UTF-8 byte order mark, HTTP responses with headers before
 * the body, and one document split over two streaming calls.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BytesXmlParserTest {

    private final List<String> events = new ArrayList<>();
    private final XmlParser parser = new XmlParser(new XmlListener() {
        public void onStartTag(String path, int type, String name) { events.add("<" + path); }
        public void onEndTag(String path, int type, String text) { events.add(">" + path + "=" + text); }
        public void onAttribute(String path, String xml) { events.add("@" + xml); }
        public void onData(String cdata) { events.add("#" + cdata); }
        public void onBoolean(String path, boolean[] value) { events.add("?" + value[0]); }
    }, null);

    private List<String> starts() {
        List<String> starts = new ArrayList<>();
        for (String e : events) if (e.startsWith("<")) starts.add(e);
        return starts;
    }

    @Test
    void parsesXmlStringAndNavigates() {
        parser.parseString("<r a=\"1\"><i>one &amp; two</i><i><![CDATA[<b>]]></i></r>");
        // Character events are not recorded, so only tags, attributes and CDATA show; r ends with
        // "" because its own content holds only elements.
        assertEquals(Arrays.asList("</r", "@a=\"1\"", "</r/i", ">/r/i=one & two", "</r/i", "#<b>", ">/r/i=<b>", ">/r="), events);
        parser.setPathRule("/r/i[2]");
        assertEquals("<b>", parser.getCurrentValue());
        assertEquals(Arrays.asList("r", "i"), parser.getPathStack());
        assertEquals("r", parser.getRootName());
        // A third i does not exist, so setting that path throws.
        assertThrows(CrmException2.class, () -> parser.setPathRule("/r/i[3]"));
        CrmException2 e = assertThrows(CrmException2.class, () -> parser.parseString("<r><i>"));
        // Without streaming, a document that stops early fails with the end-of-input code.
        assertEquals(301, e.getErrorCode());
    }

    @Test
    void parsesJsonFileWithBom(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("d.json");
        byte[] json = "{\"a\": [1, {\"b\": true}], \"s\": \"x\\u00e9\"}".getBytes(StandardCharsets.UTF_8);
        byte[] withBom = new byte[json.length + 3];
        withBom[0] = (byte) 0xEF; withBom[1] = (byte) 0xBB; withBom[2] = (byte) 0xBF;
        System.arraycopy(json, 0, withBom, 3, json.length);
        Files.write(file, withBom);
        parser.parseFile(file.toString());
        assertTrue(events.contains("?true"));
        parser.setPathRule("/json/a[2]/b");
        assertEquals("true", parser.getCurrentValue());
        parser.setPathRule("/json/s");
        assertEquals("x\u00e9", parser.getCurrentValue());
        assertEquals("", parser.config("XPathZeroBased=true"));
        // After the switch, indexes count from zero, so a[0] is the first array item.
        parser.setPathRule("/json/a[0]");
        assertEquals("1", parser.getCurrentValue());
        // A missing file fails with 305 and a bracket mismatch with the syntax code 302.
        assertEquals(305, assertThrows(CrmException2.class, () -> parser.parseFile(dir.resolve("none").toString())).getErrorCode());
        assertEquals(302, assertThrows(CrmException2.class, () -> parser.parseString("{\"a\": [1, 2}")).getErrorCode());
        // with bracket events, a one-element array and a top-level array each open once
        parser.config("FireEventsOnBrackets=true");
        events.clear();
        parser.parseString("[{\"a\": [1]}]");
        // The outer array's item is named json after the root, and each item's own start follows
        // the bracket start that shares its path, so each path appears twice.
        assertEquals(Arrays.asList("</json", "</json/json", "</json/json", "</json/json/a", "</json/json/a"), starts());
    }

    @Test
    void parsesHttpBodyAndThrowsFaultText() {
        // The text at this path in the response body becomes the thrown exception's message.
        parser.setErrorMessage("/Fault/Reason");
        CrmException2 fault = assertThrows(CrmException2.class,
                () -> parser.parseDocument("HTTP/1.1 500 Error\r\nContent-Type: text/xml\r\n\r\n<Fault><Reason>Bad id</Reason></Fault>"));
        assertEquals("Bad id", fault.getMessage());
        parser.setErrorMessage("");
        parser.config("RequireJSONContentType=true");
        // With JSON required, a text/xml content type is rejected with 10232.
        assertEquals(10232, assertThrows(CrmException2.class,
                () -> parser.parseDocument("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\n\r\n<a/>")).getErrorCode());
        // The body is decoded with the charset named in the Content-Type header before parsing.
        parser.parseDocument("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=ISO-8859-1\r\n\r\n{\"k\":\"\u00fc\"}");
        parser.setPathRule("/json/k");
        assertEquals("\u00fc", parser.getCurrentValue());
    }

    @Test
    void streamingInputContinuesOneDocument() {
        parser.config("SupportStreamingInput=true");
        parser.setStreaming(true);
        parser.parseString("<a><b>1</b>");
        // The first chunk leaves the document open, so nothing is complete until the second chunk
        // closes a.
        assertFalse(parser.isEndOfInput());
        parser.parseString("<b>2</b></a>");
        assertTrue(parser.isEndOfInput());
        parser.setPathRule("/a/b[2]");
        assertEquals("2", parser.getCurrentValue());
    }
}
