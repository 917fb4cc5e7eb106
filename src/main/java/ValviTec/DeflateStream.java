/*
 * Compresses bytes into raw deflate, with no zlib header or checksum (the true flag). Each chunk
 * the Deflater produces is copied into the OutputBuffer through one reused 4096-byte block. write
 * can be called any number of times, but finish must come last because it ends the Deflater.
 */
package ValviTec;

import java.io.IOException;
import java.util.zip.Deflater;

/**
 * Raw deflate (RFC 1951) compressor writing its blocks to an OutputBuffer.
 */
class DeflateStream {
    private final OutputBuffer output;
    private final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
    private final byte[] block = new byte[4096];

    DeflateStream(OutputBuffer output) {
        this.output = output;
    }

    void write(byte[] data, int offset, int length) throws IOException {
        // The loop below drains output until the Deflater has taken all of this input, so nothing
        // of data is still pending when write returns.
        deflater.setInput(data, offset, length);
        while (!deflater.needsInput())
            drain();
    }

    /** Compresses what is left, writes the final block and frees the compressor. */
    void finish() throws IOException {
        deflater.finish();
        while (!deflater.finished())
            drain();
        // end releases the Deflater's native memory; any later write or finish on this object
        // fails.
        deflater.end();
    }

    private void drain() throws IOException {
        // n is 0 when the Deflater has nothing ready, and then nothing is written.
        int n = deflater.deflate(block);
        output.writeBytes(block, 0, n);
    }
}
