/*
 * Wraps a deflated body between a header and a footer that subclasses write, sending everything to
 * the OutputBuffer in output. The header is written lazily, on the first write or at close. It
 * therefore always comes before the compressed data, and even an empty stream gets a header and a
 * footer. Subclasses must set output and deflater before the first write, since nothing here
 * creates them.
 */
package ValviTec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that deflates what is written to it between a header and a footer given by the
 * subclass.
 */
abstract class DeflaterOutputBase extends OutputStream {
    protected OutputBuffer output;
    protected DeflateStream deflater;
    protected boolean headerWritten;

    protected abstract void writeHeader() throws IOException;

    protected abstract void writeFooter() throws IOException;

    /** Writes value least significant byte first. */
    protected void writeInt32(int value) throws IOException {
        // Shifts of 0, 8, 16 and 24 bits hand the bytes over lowest first: 0x12345678 goes out as
        // 78 56 34 12.
        for (int i = 0; i < 4; i++)
            output.writeByte(value >>> (8 * i));
    }

    private void ensureHeader() throws IOException {
        if (!headerWritten) {
            writeHeader();
            // The flag is set only after writeHeader returns, so a header that throws is tried
            // again on the next write.
            headerWritten = true;
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        ensureHeader();
        deflater.write(buffer, offset, count);
    }

    @Override
    public void write(int value) throws IOException {
        // Goes through the array version so the header check and the compression happen in one
        // place.
        write(new byte[] { (byte) value }, 0, 1);
    }

    @Override
    public void flush() throws IOException {
        // Flushes only the OutputBuffer; bytes the Deflater is still holding are not forced out.
        output.flush();
    }

    /** Ends the compressed data, writes the footer and closes the underlying stream. */
    @Override
    public void close() throws IOException {
        ensureHeader();
        // The order matters: the final deflate block must be written before the footer, and the
        // footer before the underlying stream is closed.
        deflater.finish();
        writeFooter();
        output.close();
    }
}
