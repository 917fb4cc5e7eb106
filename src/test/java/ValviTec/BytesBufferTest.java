/*
 * Tests the byte and char helpers on their own. ByteArrayBuilder is checked for searching,
 * replacing and truncating header bytes, and ByteSource for reading and seeking over a file, a
 * stream and an array. Base64EncodingInputStream is compared with the JDK MIME encoder, and
 * CharArrayBuilder and IntStack are checked growing past their starting size.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BytesBufferTest {

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    void byteArrayBuilderSplitsHeadersAndEdits() {
        ByteArrayBuilder b = new ByteArrayBuilder().setCharset("UTF-8");
        b.appendString("Content-Type: text/plain");
        b.appendString(ConfigConstants.NEWLINE);
        b.appendString("X-Id: 7\r\n\r\n");
        b.appendString("zweiter Körper");
        int end = b.indexOf(ConfigConstants.headerEnd);
        // The header end is found at 33 = 24 for the first header + 2 for the newline + 7 for
        // "X-Id: 7". The body starts 4 bytes later.
        assertEquals(33, end);
        assertEquals("zweiter Körper", new ByteArrayBuilder(b.subArrayFrom(end + 4)).setCharset("UTF-8").decode());
        b.replaceAll(ascii("\r\n"), ascii("\n"));
        // After each CRLF becomes LF, the blank line is found at 24 + 1 + 7 = 32, and the second
        // header starts right after byte 24.
        assertEquals(32, b.indexOf(ascii("\n\n")));
        assertEquals(24, b.lastIndexOf(ascii("\nX")));
        b.truncate(24);
        assertEquals("Content-Type: text/plain", b.decode());
        assertTrue(ByteArrayBuilder.startsWith(b.toByteArray(), ascii("Content")));
        assertTrue(ByteArrayBuilder.endsWith(b.toByteArray(), ascii("plain")));
        ByteArrayBuilder many = new ByteArrayBuilder();
        for (int i = 0; i < 1000; i++) many.appendByte((byte) i).appendInt(i);
        // Each loop pass adds 1 byte and a 4-byte int, so 1000 passes give 5000 bytes. The last
        // int, 999, is 0x3E7 and is stored high byte first, which gives the four bytes checked.
        assertEquals(5000, many.size());
        assertArrayEquals(new byte[] {0, 0, 3, (byte) 0xE7}, many.subArray(4996, 5000));
        // An unknown charset fails at decode with CrmException2, not with the JDK's own exception.
        assertThrows(CrmException2.class, () -> new ByteArrayBuilder(ascii("x")).setCharset("no-such-charset").decode());
    }

    @Test
    void byteSourceReadsAndSeeksInEachMode(@TempDir Path dir) throws IOException {
        byte[] data = ascii("0123456789abcdef");
        File file = dir.resolve("data.bin").toFile();
        Files.write(file.toPath(), data);
        ByteSource[] sources = {new ByteSource(file, "r"), new ByteSource(new ByteArrayInputStream(data)), new ByteSource(data)};
        for (ByteSource s : sources) {
            // The same steps run for the file, stream and array sources: seek to 10 reads 'a',
            // then bcde, then the last byte f. At the end readByte throws while read returns -1.
            assertEquals(16, s.length());
            s.seek(10);
            assertEquals('a', s.read());
            byte[] buf = new byte[4];
            assertEquals(4, s.read(buf));
            assertArrayEquals(ascii("bcde"), buf);
            assertEquals('f', s.readByte());
            assertThrows(IOException.class, s::readByte);
            assertEquals(-1, s.read());
            s.close();
        }
        ByteSource stream = new ByteSource(new ByteArrayInputStream(data));
        stream.read();
        // A stream-backed source cannot go back once it has been read, so seeking to 0 fails with
        // error 130.
        assertEquals(130, assertThrows(CrmException2.class, () -> stream.seek(0)).getErrorCode());
        ByteSource array = new ByteSource(data);
        // An array source may seek to exactly its length of 16, after which it reads end of input,
        // but not one past it.
        assertThrows(IOException.class, () -> array.seek(17));
        array.seek(16);
        assertEquals(-1, array.read());
    }

    @Test
    void base64StreamMatchesMimeEncoding() throws IOException {
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 37 + 11);
        // Short reads from the source must not add padding in mid-stream.
        InputStream source = new SequenceInputStream(new ByteArrayInputStream(data, 0, 1),
                new ByteArrayInputStream(data, 1, data.length - 1));
        String encoded = new String(new Base64EncodingInputStream(source).readAllBytes(), StandardCharsets.US_ASCII);
        assertEquals(Base64.getMimeEncoder().encodeToString(data), encoded);
    }

    @Test
    void charArrayBuilderAndIntStackGrow() {
        CharArrayBuilder chars = new CharArrayBuilder();
        IntStack stack = new IntStack();
        for (int i = 0; i < 40; i++) {
            chars.append((char) ('a' + i % 26));
            stack.push(i * i);
        }
        assertEquals(40, chars.length());
        assertEquals("xyzabc", chars.substring(23, 29));
        // The letters wrap every 26 characters, so indices 23 to 28 are xyzabc. An end past the
        // length is cut to 40, leaving m and n.
        assertEquals("mn", chars.substring(38, 99));
        // The last pushed value is 39 squared = 1521 and the one below it is 38 squared = 1444.
        // After two pops, 38 values remain.
        assertEquals(1521, stack.peek());
        assertEquals(1521, stack.pop());
        assertEquals(1444, stack.pop());
        assertEquals(38, stack.count());
        chars.clear();
        assertEquals("", chars.toString());
    }
}
