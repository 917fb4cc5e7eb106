/*
 * Builds a binary message in memory from typed values, with integers written low byte first. Every
 * write method ends in writeBytes, which appends to the shared buffer, so values appear in the
 * order the methods are called. Strings are encoded through CharsetCodec and written in one of
 * three ways: with a variable-length size prefix, bare, or followed by terminator bytes. Failures
 * surface as IOException through rethrowAsIOException. toByteArray returns the collected bytes,
 * and toSizedBytes returns them behind a four-byte header of length and type.
 */
package ValviTec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

class BinaryWriter
{
    /**
     * Holds every byte written so far; toByteArray and toSizedBytes copy it without clearing it.
     */
    protected ByteArrayOutputStream buffer;

    public BinaryWriter()
    {
       buffer = new ByteArrayOutputStream();
    }

    /**
     * Writes a non-negative integer in compact form: one byte for 0..250, otherwise a marker byte
     * (252, 253 or 254) followed by 2, 3 or 8 little-endian bytes. Negative values throw
     * IOException. For example 300 (0x012C) is at least 251 and below 65535, so it is written as
     * 252, 0x2C, 0x01.
     */
    public void writeVarLong(long value /* 64 bits long */) throws java.io.IOException
    {
       if (value < 0)
          throwWriteFailure();

       // 251 is left out of the one-byte range because writeNull uses that byte.
       if (value < 251) // 0 <= nnnn <= 250 for integers
          writeByte((int)value);
       else
       if (value < (65535l))
       {
          writeByte(252);
          writeShort((int)value);
       }
       else
       if (value < (16777215l))
       {
          writeByte(253);
          writeMedium((int)value);
       }
       else
       {
          writeByte(254);
          writeLong(value);
       }
    }

    public void writeNull() throws java.io.IOException
    {
        try
        {
            writeByte(251); // 251 is reserved for NULL
        }
        catch(Exception ex)
        {
            rethrowAsIOException(ex);
        }
    }

    /**
     * Writes the string encoded in the given code page, preceded by its byte length in
     * writeVarLong form, so a reader knows how many bytes follow. A null encoding result or any
     * exception, including the IOException thrown inside the try, is rethrown as a new IOException
     * carrying the message.
     */
    public void writeString(String value, int codePage) throws java.io.IOException
    {
        try
        {
            byte[] valueBuffer = CharsetCodec.encode(value, codePage);        
            
            if(valueBuffer == null)
               throwWriteFailure();
               
            writeVarLong(valueBuffer.length);            
            writeBytes(valueBuffer);
        }
        catch(Exception ex)
        {
            rethrowAsIOException(ex);
        }
    }
    
    /**
     * Same layout as writeString, but the charset comes from encoding.getName().
     */
    public void writeEncodedString(String value, EncodingSpec encoding) throws java.io.IOException
    {
        try
        {
            byte[] valueBuffer = CharsetCodec.encode(value, encoding.getName());
            
            if(valueBuffer == null)
               throwWriteFailure();
               
            writeVarLong(valueBuffer.length);            
            writeBytes(valueBuffer);        
        }
        catch(Exception ex)
        {
            rethrowAsIOException(ex);
        }
    }
    
    /**
     * Writes the encoded text with no length prefix; its end is marked by the terminator bytes
     * CharsetCodec returns for the code page.
     */
    public void writeCountedString(String text, int codePage) throws java.io.IOException
    {
       try
       {
          byte[] bytes = CharsetCodec.encode(text, codePage);
    
          if(bytes == null)
             throwWriteFailure();
    
          writeBytes(bytes);
          writeBytes(CharsetCodec.terminator(codePage));
       }
       catch(Exception ex)
       {
          rethrowAsIOException(ex);
       }
    }
    
    public void writeNullTerminated(String text, EncodingSpec encoding) throws java.io.IOException
    {
       // The '\0' is appended before encoding, so it is encoded together with the text; a null
       // encoding falls back to ISO-8859-1 in writeRawEncodedString.
       this.writeRawEncodedString(text + '\0', encoding);
    }
    
    /**
     * Writes only the encoded bytes, with no length or terminator, so a reader needs the string's
     * size from elsewhere.
     */
    public void writeRawString(String value, int codePage) throws java.io.IOException
    {
        try
        {
            byte[] valueBuffer = CharsetCodec.encode(value, codePage);
            
            if(valueBuffer == null)
               throwWriteFailure();
               
            writeBytes(valueBuffer);           
        }
        catch(Exception ex)
        {
           rethrowAsIOException(ex);
        }
    }

    public void writeRawEncodedString(String value, EncodingSpec encoding) throws java.io.IOException
    {
        String codePage = (encoding == null) ? "iso-8859-1" : encoding.getName();
        
        try
        {
            byte[] valueBuffer = CharsetCodec.encode(value, codePage);
            
            if(valueBuffer == null)
               throwWriteFailure();

            writeBytes(valueBuffer);
        }
        catch(Exception ex)
        {
            rethrowAsIOException(ex);
        }        
    }

    public void writeByte(int value) throws java.io.IOException
    {
        byte buf[] = new byte[1];
        
        // Only the low 8 bits are kept, so 252 and -4 produce the same byte.
        buf[0] = (byte)(0xFF & value);
        
        writeBytes(buf);
    }

    public void writeShort(int value) throws java.io.IOException
    {
       byte buf[] = new byte[2];

       // Low byte first; e.g. 0x1234 is written as 0x34, 0x12.
       buf[0] = (byte)(0xFF & value);
       buf[1] = (byte)(0xFF & (value >>> 8));

       writeBytes(buf);
    }

    public void writeMedium(int value) throws java.io.IOException
    {
       byte buf[] = new byte[3];

       buf[0] = (byte)(0xFF & value);
       buf[1] = (byte)(0xFF & (value >>> 8));
       buf[2] = (byte)(0xFF & (value >>> 16));

       writeBytes(buf);
    }

    public void writeInt(int value) throws java.io.IOException
    {
        byte buf[] = new byte[4];

        buf[0] = (byte)(0xFF & value);
        buf[1] = (byte)(0xFF & (value >>> 8));
        buf[2] = (byte)(0xFF & (value >>> 16));
        buf[3] = (byte)(0xFF & (value >>> 24));

        writeBytes(buf);
    }

    public void writeLong(long value) throws java.io.IOException
    {
       byte buf[] = new byte[8];

       buf[0] = (byte)(0xFF & value);
       buf[1] = (byte)(0xFF & (value >>> 8));
       buf[2] = (byte)(0xFF & (value >>> 16));
       buf[3] = (byte)(0xFF & (value >>> 24));
       buf[4] = (byte)(0xFF & (value >>> 32));
       buf[5] = (byte)(0xFF & (value >>> 40));
       buf[6] = (byte)(0xFF & (value >>> 48));
       buf[7] = (byte)(0xFF & (value >>> 56));

       writeBytes(buf);
    }

    public void writeFloat(float value) throws java.io.IOException
    {
        // ByteBuffer is big-endian by default, so the bytes are reversed to match the
        // little-endian order of the integer writers.
        writeBytes(reverseBytes(ByteBuffer.allocate(Float.SIZE / 8).putFloat(value).array()));
    }

    public void writeDouble(double value) throws java.io.IOException
    {
        writeBytes(reverseBytes(ByteBuffer.allocate(Double.SIZE /8).putDouble(value).array()));
    }

    public void writeBytes(byte[] data) throws java.io.IOException
    {
       try
       {
          buffer.write(data);
       }
       catch(IOException ex)
       {
          rethrowAsIOException(ex);
       }
    }

    public byte[] reverseBytes(byte[] bytes)
    {
        byte[] reversed = new byte[bytes.length];

        for (int i = 0; i < bytes.length; i++)
        {
           reversed[i] = bytes[bytes.length - i - 1];
        }

        return reversed;
    }

    /**
     * Returns a new array: three little-endian bytes of the current buffer size, then the type
     * byte, then the buffer contents. Only the low three bytes of the size are kept in the header.
     * For a 10-byte body with type 3, the header is 0x0A, 0x00, 0x00, 0x03. The buffer itself is
     * left unchanged.
     */
    public byte[] toSizedBytes(byte type)
    {
        int len = buffer.size();
        byte[] lenbuf = new byte[4];

        lenbuf[0] = (byte)(0xFF & len);
        lenbuf[1] = (byte)(0xFF & (len >>> 8));
        lenbuf[2] = (byte)(0xFF & (len >>> 16));

        lenbuf[3] = type;

        ByteArrayOutputStream sizedbuf = new ByteArrayOutputStream();
        try
        {
            sizedbuf.write(lenbuf);
            sizedbuf.write(buffer.toByteArray());
        }
        catch(IOException ex)
        {
          // Should not get exception
        }

        return sizedbuf.toByteArray();
    }

    public byte[] toByteArray()
    {
        return buffer.toByteArray();
    }

    /**
     * Always throws; the null argument selects the generic "Cannot write bytes" message.
     */
    private void throwWriteFailure() throws java.io.IOException
    {
       rethrowAsIOException(null);
    }

   /**
    * Never returns normally. Given an exception, it throws a new IOException holding that
    * exception's message; given null, it throws one with a formatted fixed message.
    */
   private void rethrowAsIOException(Exception ex) throws java.io.IOException
   {
       String excMessage = "";

       if(ex != null)
       {
          excMessage = ex.getMessage();
          throw new java.io.IOException(excMessage);
       }

       throw new java.io.IOException(MessageResources.format("Cannot write bytes to the stream."));
   }
}
