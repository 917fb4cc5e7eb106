/*
 * Gives one read, seek and length interface over three backings: a RandomAccessFile, an
 * InputStream or an in-memory byte array. Each constructor sets exactly one of file, stream and
 * buffer, and every method checks them in that order: file first, then stream, then the array.
 * File calls go straight to RandomAccessFile. For a stream, streamPos counts consumed bytes so
 * that seek can rewind and length can estimate the size. For the array, bufferPos is the index of
 * the next byte to read.
 */
package ValviTec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A class responsible for stream-like access to a byte array, an input
 * stream or a RandomAccessFile. Only those methods necessary for the classes
 * of this package are included.
 */
class ByteSource
{
    private RandomAccessFile file = null;
    private byte[] buffer = null;
    /**
     * Index of the next array byte. It ranges from 0 to buffer.length, and at buffer.length the
     * data is exhausted.
     */
    private int bufferPos = 0;
    private InputStream stream = null;
    /**
     * Counts bytes consumed from the stream by read and readByte; seek resets it to the requested
     * index.
     */
    private long streamPos = 0;
    /**
     * A value of -1 means the total stream length is unknown, so length falls back to position
     * plus available bytes.
     */
    private long streamLength = -1;

    /**
     * Creates a ByteSource instance initialized with a RandomAccessFile with
     * the given file name, opened with the given mode.
     *
     * @param fileName
     * @param mode
     * @exception IOException
     *              if there is an error opening the file.
     */
    public ByteSource(String fileName, String mode)
            throws IOException
    {
        file = new RandomAccessFile(fileName, mode);
    }

    /**
     * Creates a ByteSource instance initialized with a RandomAccessFile on the
     * given file, opened with the given mode.
     *
     * @param file
     * @param mode
     * @exception IOException
     *              if there is an error opening the file.
     */
    public ByteSource(File file, String mode)
            throws IOException
    {
        this.file = new RandomAccessFile(file, mode);
    }

    /**
     * Creates a ByteSource instance that reads from the given input stream.
     *
     * @param stream
     * @exception IOException
     */
    public ByteSource(InputStream stream)
            throws IOException
    {
        this.stream = stream;
    }

    /**
     * Creates a ByteSource instance that reads from the given byte array.
     *
     * @param buffer
     */
    public ByteSource(byte[] buffer)
    {
        this.buffer = buffer;
    }

    /**
     * Reads the next byte of data. The value byte is returned as an int in
     * the range 0 to 255.
     *
     * @return the next byte of data, or -1 if the end of the stream is
     *         reached.
     * @exception IOException
     *              if an I/O error occurs.
     */
    public int read()
            throws IOException
    {
        if (file != null)
        {
            return file.read();
        }
        else if (stream != null)
        {
          int nextByte = stream.read();

          if (nextByte > -1)
          {
            streamPos++;
          }

          return nextByte;
        }
        else
        {
          if (bufferPos >= buffer.length)
          {
            return -1;
          }

          // The 0xFF mask turns the signed byte into 0 to 255, so (byte)-1 comes back as 255 and
          // -1 stays free to mean end of data.
          return buffer[bufferPos++] & 0xFF;
        }
    }

    /**
     * Reads up to len bytes of data into an array of bytes. The number of
     * bytes actually read is returned as an integer.
     *
     * @param buf -
     *            the buffer into which the data is read.
     * @param off -
     *            the start offset in array b at which the data is written.
     * @param len -
     *            the maximum number of bytes to read.
     * @return the number of bytes read, or -1 if the end of the stream has
     *         been reached.
     * @exception IOException
     *              if an I/O error occurs.
     */
    public int read(byte[] buf, int off, int len)
            throws IOException
    {
        if (file != null)
        {
            return file.read(buf, off, len);
        }
        else if (stream != null)
        {
          int bytesRead = stream.read(buf, off, len);

          // Only positive counts advance streamPos, so the -1 end marker is never added to the
          // position.
          if (bytesRead > 0)
          {
            streamPos += bytesRead;
          }

          return bytesRead;
        }
        else
        {
            if (bufferPos >= buffer.length)
                return -1;

            // len is clamped to the bytes remaining. For a 10-byte array at position 8 asked for 5
            // bytes, 2 are copied and 2 is returned.
            if (len > (buffer.length - bufferPos))
                len = (buffer.length - bufferPos);

            System.arraycopy(buffer, bufferPos, buf, off, len);
            bufferPos += len;

            return len;
        }
    }

    /**
     * Reads up to data.length bytes of data into an array of bytes. The
     * number of bytes actually read is returned as an integer.
     *
     * @param data -
     *            the buffer into which the data is read.
     * @return the number of bytes read, or -1 if the end of the stream has
     *         been reached.
     * @exception IOException
     *              if an I/O error occurs.
     */
    public int read(byte[] data) throws IOException
    {
      return read(data, 0, data.length);
    }

    public void seek(long index)
            throws IOException
    {
        if (file != null)
        {
          file.seek(index);
        }
        else if (stream != null)
        {
          // Rewinding asks the stream to skip back by streamPos. Any count other than exactly that
          // negative amount is treated as a stream that cannot seek, and error 130 is thrown.
          long skipped = stream.skip(-streamPos);

          if (skipped != -streamPos)
          {
            throw new CrmException2(130,
                "The specified stream does not support seeking.");
          }

          // After the rewind the stream skips forward from its start, and streamPos is set to the
          // requested index.
          stream.skip(index);
          streamPos = index;
        }
        else
        {
          // index may equal buffer.length, which puts the position at the end so that the next
          // read returns -1.
          if ((index < 0) || (index > buffer.length))
          {
            throw new IOException("Array index out of bounds.");
          }

          bufferPos = (int) index;
        }
    }

    public long length() throws IOException
    {
        if (file != null)
            return file.length();
        else if (stream != null)
        {
          if (streamLength > 0)
          {
            return streamLength;
          }
          else
          {
            // For example, after 10 bytes have been read with 5 reported as available, the length
            // is 15.
            return streamPos + stream.available();
          }
        }
        else
            return buffer.length;
    }

    public void close() throws IOException
    {
      // Only the file backing is closed here; a wrapped stream and the array are left as they are.
      if (file != null)
      {
        file.close();
      }
    }

    public byte readByte() throws IOException
    {
        if (file != null)
        {
            return file.readByte();
        }
        else if (stream != null)
        {
          // Unlike read, readByte throws at end of data instead of returning -1, and it returns
          // the byte signed.
          int nextByte = stream.read();

          if (nextByte > -1)
          {
            streamPos++;
          }
          else
          {
            throw new IOException("End of input reached.");
          }

          return (byte) nextByte;
        }
        else
        {
            // The array branch checks for equality only, since bufferPos never moves past
            // buffer.length.
            if (bufferPos == buffer.length)
            {
                throw new IOException("End of input reached.");
            }
            return buffer[bufferPos++];
        }
    }

}
