/*
 * processChunk and updateAndCopy share no state. The first decrypts each slice from the start of
 * the key stream on its own, while the second continues one stream across calls, so the order in
 * which chunks are fed to it matters.
 */
package ValviTec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC4 as a CipherEngine: a whole message goes through Rc4Cipher, a stream of chunks through one
 * running JDK RC4.
 */
class Rc4Engine implements CipherEngine {
    private final byte[] key;
    private Cipher stream;

    Rc4Engine(byte[] key) {
        // Cloned so that later changes to the caller's array do not alter the key.
        this.key = key.clone();
    }

    @Override
    public byte[] processChunk(byte[] chunk, int offset, int length) throws ProcessingException {
        try {
            return Rc4Cipher.decrypt(java.util.Arrays.copyOfRange(chunk, offset, offset + length), key);
        } catch (Exception e) {
            throw new CryptoException(CrmException2.messageOf(e));
        }
    }

    @Override
    public int updateAndCopy(byte[] chunk, int sourceOffset, int length, byte[] target, int targetOffset)
            throws ProcessingException {
        try {
            if (stream == null) {
                stream = Cipher.getInstance("RC4");
                stream.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "RC4"));
            }
            // Returns the number of bytes stored in target; a target too short for the output
            // raises an exception that is rethrown as CryptoException.
            return stream.update(chunk, sourceOffset, length, target, targetOffset);
        } catch (Exception e) {
            throw new CryptoException(CrmException2.messageOf(e));
        }
    }
}
