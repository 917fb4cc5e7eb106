/*
 * Writes gzip data with GzipOutputStream and reads it back with the JDK's GZIPInputStream and the
 * system gunzip tool. The test also checks the header bytes: flags, modification time, and the
 * zero-terminated name and comment that follow the 10-byte fixed header. The gunzip case needs
 * that tool on the path.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BytesGzipTest {

    /** The zero-terminated header field that starts at offset; the name follows the 10-byte header. */
    private static String field(byte[] gz, int offset) {
        int end = offset;
        while (gz[end] != 0) end++;
        return new String(gz, offset, end - offset, StandardCharsets.UTF_8);
    }

    private static byte[] gzip(byte[] data, String name, String comment) throws Exception {
        // The modification time is given in milliseconds, while the header stores seconds.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GzipOutputStream gz = new GzipOutputStream(out, name, null);
        gz.setComment(comment);
        gz.setModificationTime(1_700_000_000_000L);
        // The data is written in two halves to exercise more than one write call.
        gz.write(data, 0, data.length / 2);
        gz.write(data, data.length / 2, data.length - data.length / 2);
        gz.close();
        return out.toByteArray();
    }

    @Test
    void gzipReadBackByJdkAndGunzip(@TempDir Path dir) throws Exception {
        byte[][] inputs = { "Hello, gzip! ".repeat(500).getBytes(StandardCharsets.UTF_8), new byte[70000] };
        for (int i = 0; i < inputs.length; i++) {
            // The second input, 70000 bytes, gets every seventh byte set so it is not all zeros.
            // The loop refills it on each pass with the same values.
            for (int j = 0; j < inputs[1].length; j += 7) inputs[1][j] = (byte) (j * 31);
            byte[] gz = gzip(inputs[i], "data" + i + ".txt", "comment " + i);
            assertArrayEquals(inputs[i], new GZIPInputStream(new java.io.ByteArrayInputStream(gz)).readAllBytes());
            assertEquals(0x18, gz[3]);                       // FNAME and FCOMMENT
            // The header stores the time as four little-endian bytes at offsets 4 to 7:
            // 1_700_000_000_000 ms becomes 1_700_000_000 s.
            assertEquals(1_700_000_000, (gz[4] & 0xFF) | (gz[5] & 0xFF) << 8 | (gz[6] & 0xFF) << 16 | (gz[7] & 0xFF) << 24);
            assertEquals("data" + i + ".txt", field(gz, 10));
            // The comment starts one byte after the name, past the name's terminating zero.
            assertEquals("comment " + i, field(gz, 10 + ("data" + i + ".txt").length() + 1));

            File f = dir.resolve("in" + i + ".gz").toFile();
            try (FileOutputStream fo = new FileOutputStream(f)) { fo.write(gz); }
            // The -N option makes gunzip restore the name stored in the header, so the output file
            // is named data0.txt or data1.txt.
            Process p = new ProcessBuilder("gunzip", "-N", f.getPath()).start();
            assertEquals(0, p.waitFor(), new String(p.getErrorStream().readAllBytes()));
            assertArrayEquals(inputs[i], Files.readAllBytes(dir.resolve("data" + i + ".txt")));
        }
    }

    @Test
    void emptyStreamWithoutNameIsValidGzip() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new GzipOutputStream(out).close();
        byte[] gz = out.toByteArray();
        // With no name or comment set, the flag byte is 0, and the stream still decompresses to
        // zero bytes.
        assertEquals(0, gz[3]);
        assertEquals(0, new GZIPInputStream(new java.io.ByteArrayInputStream(gz)).readAllBytes().length);
    }
}
