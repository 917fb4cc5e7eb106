/*
 * Encodes and decodes a public-key structure made of an algorithm identifier followed by a bit
 * string; decoding also parses the bit string's payload into a key object chosen by the
 * algorithm's object identifier.
 */
package ValviTec;

class PublicKeyInfo extends AbstractSequenceItem
{
   public static final int UNRECOGNIZED_KEY_ERROR = 225;
   SessionEnvelope algorithmIdentifier;
   DerBitString subjectPublicKey;
   AbstractSequenceItem publicKey;
   
   public PublicKeyInfo() {
      this.algorithmIdentifier = new SessionEnvelope();
      this.subjectPublicKey = new DerBitString();
      this.publicKey = null;
      this.tag = 48;
   }
   
   @Override
   public void encode(final DerStream derStream) throws CrmException2 {
      // Children go into a scratch stream first so the wrap can enclose them as a single tagged
      // element before it is copied out.
      final DerStream derStream2 = new DerStream();
      this.algorithmIdentifier.encode(derStream2);
      this.subjectPublicKey.encode(derStream2);
      derStream2.wrap(this.tag);
      derStream.write(derStream2.getBuffer(), derStream2.getOffset(), derStream2.getLength(), derStream2.getTag());
   }
   
   @Override
   public void decode(final DerStream derStream) throws CrmException2 {
      final DerStream content = derStream.openNested();
      readHeader(content);
      this.algorithmIdentifier.decode(content);
      this.subjectPublicKey.decode(content);
      final byte[] bits = this.subjectPublicKey.data;
      // the first byte of the bit string holds the count of unused bits
      if (bits[0] != 0) {
         throw new CrmException2(225, "Unrecognized public key format.");
      }
      // Drops the unused-bit count byte; the rest is the encoded key, read from its own stream.
      final byte[] array = new byte[bits.length - 1];
      System.arraycopy(bits, 1, array, 0, array.length);
      final DerStream derStream2 = new DerStream(array);
      // The key object's type depends on the identifier; any identifier other than these two
      // raises error 225, as does a nonzero unused-bit count.
      if (this.algorithmIdentifier.header.oid.equals("1.2.840.113549.1.1.1")) {
         this.publicKey = new SequenceCodec();
         this.publicKey.decode(derStream2);
      }
      else {
         if (!this.algorithmIdentifier.header.oid.equals("1.2.840.10040.4.1")) {
            throw new CrmException2(225, "Unrecognized public key format.");
         }
         this.publicKey = new DerElement();
         this.publicKey.decode(derStream2);
      }
      content.closeNested();
   }
}
