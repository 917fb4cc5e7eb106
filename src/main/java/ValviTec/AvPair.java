/*
 * Reads and writes one NTLM attribute/value pair through NtlmMessageBuffer, with the id and length
 * as 16-bit values followed by the value bytes.
 */
package ValviTec;

/**
 * One attribute/value pair of an NTLM target info block: a 16-bit id, a 16-bit length and the
 * value. The pair with id 0 (MsvAvEOL) ends the list.
 */
class AvPair {
   int avId = 0;
   byte[] value = new byte[0];

   /** The end-of-list pair. */
   AvPair() {
   }

   /** The next pair read from the buffer. */
   AvPair(NtlmMessageBuffer buffer) {
      avId = buffer.readShort();
      // The length is read first and used as the number of value bytes, so the reads must follow
      // the order id, length, value.
      value = buffer.readBytes(buffer.readShort());
   }

   AvPair(int avId, byte[] value) {
      this.avId = avId;
      this.value = value;
   }

   byte[] toBytes() {
      NtlmMessageBuffer buf = new NtlmMessageBuffer();
      buf.writeShort(avId);
      // The written length always comes from value.length, so it cannot disagree with the bytes
      // that follow.
      buf.writeShort(value.length);
      buf.writeBytes(value);
      return buf.toByteArray();
   }
}
