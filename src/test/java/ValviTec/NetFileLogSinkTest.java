/*
 * Tests FileLogSink. It appends messages at or below its level to a file, and a new sink on the
 * same path adds to the file rather than replacing it. When the file's directory does not exist,
 * the message is dropped without an exception and no directory is created.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetFileLogSinkTest {

    @TempDir
    Path dir;

    @Test
    void appendsLinesUpToItsLevel() throws Exception {
        Path log = dir.resolve("driver.log");
        FileLogSink sink = new FileLogSink(log.toString(), 3);
        sink.log(1, "Post Envelope [Request]<a/>");
        // Level 4 is above the sink's level of 3, so this message is not written.
        sink.log(4, "too detailed");
        // logRaw writes no line separator, so the next message continues on the same line.
        sink.logRaw(3, "raw:");
        // A second sink on the same path appends after the existing content.
        new FileLogSink(log.toString(), 3).log(3, "Post Envelope [Response]<b/>");
        String nl = TextConstants.getLineSeparator();
        assertEquals("Post Envelope [Request]<a/>" + nl + "raw:Post Envelope [Response]<b/>" + nl, Files.readString(log));
        // A path that cannot be created drops the message instead of throwing.
        new FileLogSink(dir.resolve("missing/dir.log").toString(), 3).log(1, "lost");
        // The missing parent directory must not be created as a side effect.
        assertFalse(Files.exists(dir.resolve("missing")));
    }
}
