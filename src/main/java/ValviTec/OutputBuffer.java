/*
 * Holds bytes in a fixed array sized from the deflater parameters and writes them to the stream in
 * blocks. The array is emptied into the stream only when a write finds it full, or on flush or
 * close.
 */
package ValviTec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Collects output bytes and passes them to a stream when the buffer is full, on flush and on close.
 */
class OutputBuffer {
    private final OutputStream stream;
    private final byte[] buffer;
    private int count;

    /** Null params give the default buffer size. */
    OutputBuffer(OutputStream stream, DeflaterParams params) {
        this.stream = stream;
        // A null params object falls back to a new DeflaterParams and its bufferSize.
        this.buffer = new byte[(params == null ? new DeflaterParams() : params).bufferSize];
    }

    void writeByte(int value) throws IOException {
        // The buffer is emptied only when a later byte needs room, so a full buffer can sit until
        // the next write or flush.
        if (count == buffer.length)
            flushBuffer();
        buffer[count++] = (byte) value;
    }

    void writeBytes(byte[] data, int offset, int length) throws IOException {
        while (length > 0) {
            if (count == buffer.length)
                flushBuffer();
            // Example: with an 8-byte buffer holding 5 bytes, a 10-byte write copies 3, flushes,
            // then copies the other 7.
            int n = Math.min(length, buffer.length - count);
            System.arraycopy(data, offset, buffer, count, n);
            count += n;
            offset += n;
            length -= n;
        }
    }

    private void flushBuffer() throws IOException {
        stream.write(buffer, 0, count);
        count = 0;
    }

    void flush() throws IOException {
        flushBuffer();
        stream.flush();
    }

    void close() throws IOException {
        // The buffered bytes are written out before the stream is closed; skipping this would lose
        // them.
        flush();
        stream.close();
    }
}
