package ValviTec;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.CRC32;

/// <summary>
/// Compresses the data using the GZIP format.
/// </summary>
class GzipOutputStream extends DeflaterOutputBase {

    /// <summary>
    /// Gets or sets the last-modified time stamp specifying when the current file was last modified.
    /// </summary>
    long modificationTime = 0L;

    /// <summary>
    /// Sets the last-modified time stamp specifying when the current file was last modified.
    /// </summary>
    void setModificationTime(long value) {
        // The header field holds seconds, so milliseconds are divided: 1500 ms stores 1.
        modificationTime = value / 1000L;
    }

    private String fileName = "";

    /// <summary>
    /// Gets or sets the name of the file.
    /// </summary>
    /// <value>Name of the file.</value>
    public void setFileName(String value) {
        fileName = value;
    }

    public String getFileName()
    {
        return fileName;
    }

    private String comment = "";

    /// <summary>
    /// Gets or sets a comment.
    /// </summary>
    /// <value>The comment.</value>
    public void setComment(String value) {
        comment = value;
    }

    public String getComment() {
        return comment;
    }

    /**
     * The two fixed gzip identification bytes that open every member.
     */
    private static byte[] GZIP_HEADER = new byte[] { 31, (byte)139 };
    private CRC32 crc = new CRC32();    // cyclical redundancy check
    long inputSize;						// compute total input size


    /// <summary>
    /// Initializes a new instance of the <see cref="GzipOutputStream"/> class.
    /// </summary>
    /// <param name="stream">The stream.</param>
    /// <param name="fileName">Name of the file.</param>
    /// <param name="buffer">The buffer.</param>
    GzipOutputStream(OutputStream stream, String fileName, DeflaterParams buffer) {
        this.fileName = fileName;
        output = new OutputBuffer(stream, buffer);
        deflater = new DeflateStream(output);
        headerWritten = false;
        inputSize = 0;
    }

    /// <summary>
    /// Initializes a new instance of the <see cref="GzipOutputStream"/> class.
    /// </summary>
    /// <param name="stream">The stream.</param>
    public GzipOutputStream(OutputStream stream) {
        // No file name and default deflater parameters.
        this(stream, "", null);
    }

    /// <summary>
    /// Writes the GZIP header.
    /// </summary>
    @Override
    protected void writeHeader() throws IOException {

        // write the header
        output.writeBytes(GZIP_HEADER, 0, 2);
        output.writeByte(8);		// compression method 8 : deflate

        int flag = 0;
        // Flag bit 8 announces a file name field and bit 16 a comment field. Each field is written
        // below only when its bit is set.
        if (fileName.length() > 0) flag |= 8;
        if (comment.length() > 0) flag |= 16;

        output.writeByte(flag);// flag

        // Zero means unset, so the current time is taken when the header is written.
        if (modificationTime == 0)
            setModificationTime(new Date().getTime());

        // The header field is 32 bits wide.
        writeInt32((int)(modificationTime)); // modification time
        output.writeByte(0);  // extra flags
        output.writeByte(255); // unknown OS

        if (fileName.length() > 0) {
            byte[] arr = Utf8Encoder.toBytes(fileName);
            output.writeBytes(arr, 0, arr.length);
            // A zero byte ends each string field.
            output.writeByte(0);
        }

        if (comment.length() > 0) {
            byte[] arr = Utf8Encoder.toBytes(comment);
            output.writeBytes(arr, 0, arr.length);
            output.writeByte(0);
        }
    }

/// <summary>
/// Writes the specified buffer.
/// </summary>
/// <param name="buffer">The buffer.</param>
/// <param name="offset">The offset.</param>
/// <param name="count">The count.</param>
/// <exception cref="System.IO.IOException"></exception>

@Override
public void write(byte[] buffer, int offset, int count) throws IOException {

        // The CRC and size cover the uncompressed input, and are counted only after the deflater
        // has accepted the bytes.
        super.write(buffer, offset, count);

        // Update the CRC32 and the total length.
        crc.update(buffer, offset, count);
        // The footer keeps only the low 32 bits of this count: 5 GiB of input stores 1 GiB.
        inputSize += count;
        }

/// <summary>
/// Writes the Gzip CRC32 value and uncompressed file size.
/// </summary>
/// <exception cref="IOException"></exception>
@Override
protected void writeFooter() throws IOException {
        // write the CRC32
        writeInt32((int)(crc.getValue()));
        // write the file size
        writeInt32((int) (inputSize));
        }


        }
