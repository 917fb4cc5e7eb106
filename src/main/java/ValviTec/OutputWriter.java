/*
 * Chooses the target stream once in the constructor, writing any headers first, and then passes
 * every write, flush and close straight through to it.
 */
package ValviTec;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Where unwrapped content goes: the named file, or else the given stream; with includeHeaders the
 * MIME headers and a blank line come first.
 */
class OutputWriter extends OutputStream {
    private final OutputStream out;

    OutputWriter(String fileName, String headers, boolean includeHeaders, String contentType, OutputStream stream,
            Object provider) {
        try {
            // An empty file name counts as none and falls back to the given stream.
            out = fileName != null && !fileName.isEmpty() ? new FileOutputStream(fileName) : stream;
            // Headers must not be null when includeHeaders is true. ISO-8859-1 writes one byte per
            // character, and the headers are followed by CRLF CRLF.
            if (includeHeaders && headers.length() > 0) {
                out.write((headers + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (IOException e) {
            // A failure to open the file or to write the headers becomes CrmException2 with code
            // 304.
            throw new CrmException2(304, "Error writing data (" + CrmException2.messageOf(e) + ").");
        }
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // Closes the target even when it is the stream that was passed in.
        out.close();
    }
}
