/*
 * Turns the bytes of a wrapped stream into Base64 text, produced lazily as the caller reads.
 * read() serves bytes from an internal output buffer and calls fillBuffer only when that buffer is
 * used up. fillBuffer reads one chunk from the source, encodes each complete three-byte group, and
 * carries the one or two bytes left over into the next fill, so a group never straddles two reads.
 * A line break goes in after every 76 output characters, and '=' padding is added only once the
 * source reports end of stream.
 */
package ValviTec;

import java.io.IOException;
import java.io.InputStream;

class Base64EncodingInputStream extends InputStream {

   /**
    * Filled by the static block with the 64 Base64 digits in the order A-Z, a-z, 0-9, '+', '/', so
    * a six-bit value indexes its character directly.
    */
   private static final char[] ALPHABET = new char['@'];
   /**
    * Sized for the encoding of a full chunk: 196608 input bytes make 65536 groups, or 262144
    * characters, plus two line-break bytes per 19 groups and at most four padding characters.
    */
   private byte[] buffer = new byte[327680];
   private int readPos = 0;
   private int writePos = 0;
   private int lineLength = 0;
   private InputStream source = null;
   /**
    * Holds the 0 to 2 bytes of an unfinished group until more input arrives or the source ends.
    */
   private byte[] leftover = new byte[0];
   private boolean atEnd = false;

   static {
      int index = 0;
      for (char letter = 'A'; letter <= 'Z'; ++letter) {
         ALPHABET[index++] = letter;
      }
      for (char letter = 'a'; letter <= 'z'; ++letter) {
         ALPHABET[index++] = letter;
      }
      for (char digit = '0'; digit <= '9'; ++digit) {
         ALPHABET[index++] = digit;
      }
      ALPHABET[index++] = '+';
      ALPHABET[index++] = '/';
   }

   public Base64EncodingInputStream(InputStream source) {
      this.source = source;
   }

   @Override
   public int read(byte[] target, int offset, int length) throws IOException {
      int value = this.read();

      if(value == -1) {
         return -1;
      } else {
         target[offset] = (byte)value;
         int count = 1;

         // An IOException after the first byte has been stored ends the call with the bytes
         // gathered so far; one raised while reading the first byte propagates to the caller.
         try {
            while(count < length) {
               value = this.read();
               if(value == -1) {
                  return count;
               }

               target[offset + count] = (byte)value;
               ++count;
            }
         } catch (IOException e) {
            ;
         }

         return count;
      }
   }

   @Override
   public int read(byte[] target) throws IOException {
      return this.read(target, 0, target.length);
   }

   @Override
   public int read() throws IOException {
      if(this.readPos >= this.writePos) {
         // A fill at the end of the source that leaves writePos at 0 is taken as end of stream.
         do {
            this.fillBuffer();
         } while(this.writePos == 0 && !this.atEnd);
         if(this.writePos == 0) {
            return -1;
         }
      }

      // Base64 characters are ASCII, so they come back as non-negative values and cannot be
      // mistaken for -1.
      return this.buffer[this.readPos++];
   }

   @Override
   public void close() throws IOException {
      this.source.close();
   }

   // Encodes the next chunk of the source into the buffer; a partial group is padded only when fewer than three bytes remain.
   private void fillBuffer() throws IOException {
      byte[] chunk = new byte[196608];
      // Leftover bytes go to the front of the chunk so they join the new input into whole groups.
      System.arraycopy(this.leftover, 0, chunk, 0, this.leftover.length);
      int total = this.source.read(chunk, this.leftover.length, chunk.length - this.leftover.length);
      this.atEnd = total < 0;
      if(total < 0) {
         total = 0;
      }
      total += this.leftover.length;
      this.readPos = 0;
      this.writePos = 0;
      // For example, 7 bytes in total give 2 groups encoded now and 1 byte kept in leftover.
      int groups = total / 3;
      this.leftover = new byte[total % 3];
      System.arraycopy(chunk, total - this.leftover.length, this.leftover, 0, this.leftover.length);

      for(int group = 0; group < groups; ++group) {
         int start = group * 3;
         // Worked example: "Man" (77, 97, 110) gives 77>>2 = 19 'T', (77<<4 & 48) + (97>>4) = 16 +
         // 6 = 22 'W', (97<<2 & 60) + (110>>6) = 4 + 1 = 5 'F', and 110 & 63 = 46 'u'. The masks
         // also remove the sign extension of negative bytes.
         this.buffer[this.writePos++] = (byte)ALPHABET[63 & chunk[start] >> 2];
         this.buffer[this.writePos++] = (byte)ALPHABET[(48 & chunk[start] << 4) + (15 & chunk[start + 1] >> 4)];
         this.buffer[this.writePos++] = (byte)ALPHABET[(60 & chunk[start + 1] << 2) + (3 & chunk[start + 2] >> 6)];
         this.buffer[this.writePos++] = (byte)ALPHABET[63 & chunk[start + 2]];
         this.lineLength += 4;
         // lineLength carries over between fills, so breaks fall every 76 characters of the whole
         // output rather than of each chunk.
         if (this.lineLength == 76) {
            this.buffer[this.writePos++] = TextConstants.CR_BYTES[0];
            this.buffer[this.writePos++] = TextConstants.LF_BYTES[0];
            this.lineLength = 0;
         }
      }

      // Padding with '=' (byte 61) is written only at the end of the source.
      if(this.atEnd && this.leftover.length > 0) {
         if(this.leftover.length == 1) {
            // For example, a lone byte 77 becomes 'T', then 'Q' from 77<<4 & 48 = 16, then two
            // '='.
            this.buffer[this.writePos++] = (byte)ALPHABET[63 & this.leftover[0] >>> 2];
            this.buffer[this.writePos++] = (byte)ALPHABET[48 & this.leftover[0] << 4];
            this.buffer[this.writePos++] = (byte)61;
            this.buffer[this.writePos++] = (byte)61;
         } else if(this.leftover.length == 2) {
            this.buffer[this.writePos++] = (byte)ALPHABET[63 & this.leftover[0] >>> 2];
            this.buffer[this.writePos++] = (byte)ALPHABET[(48 & this.leftover[0] << 4) + (15 & this.leftover[1] >>> 4)];
            this.buffer[this.writePos++] = (byte)ALPHABET[60 & this.leftover[1] << 2];
            this.buffer[this.writePos++] = (byte)61;
         }

         this.leftover = new byte[0];
         this.lineLength += 4;
         if (this.lineLength == 76) {
            this.buffer[this.writePos++] = TextConstants.CR_BYTES[0];
            this.buffer[this.writePos++] = TextConstants.LF_BYTES[0];
            this.lineLength = 0;
         }
      }

   }
}
