/*
 * Computes SHA-1 digests and HMAC-SHA1 values. normalizeKey fits the key to the 64-byte block.
 * computeHmac then hashes the inner-padded key followed by the text, and hashes the outer-padded
 * key followed by that first result.
 */
package ValviTec;

import java.security.MessageDigest;

class HmacUtil {
  /**
   * Reads exactly 64 key bytes, so the key must come from normalizeKey. A shorter array throws
   * ArrayIndexOutOfBoundsException.
   */
  static byte[] computeHmac(MessageDigest digest, byte[] key, byte[] text) {
    byte[] ipad = new byte[64];
    for(int i = 0; i < 64; i++) {
      ipad[i] = (byte) (key[i] ^ 0x36);
    }

    byte[] opad = new byte[64];
    for(int i = 0; i < 64; i++) {
      opad[i] = (byte) (key[i] ^ 0x5c);
    }

    byte[] step1 = new byte[64 + text.length];
    System.arraycopy(ipad, 0, step1, 0, 64);
    System.arraycopy(text, 0, step1, 64, text.length);
    byte[] step2 = digest.digest(step1);

    byte[] step3 = new byte[64 + step2.length];
    System.arraycopy(opad, 0, step3, 0, 64);
    System.arraycopy(step2, 0, step3, 64, step2.length);
    byte[] step4 = digest.digest(step3);
    return step4;
  }

  static byte[] normalizeKey(MessageDigest digest, byte[] key) throws CrmException2 {
    // Example: a 100-byte key is hashed down to 20 bytes and then zero-padded to 64, while a
    // 10-byte key is zero-padded directly.
    if (key.length > 64) {
      key = digest.digest(key);
    }

    byte[] result = new byte[64];
    System.arraycopy(key, 0, result, 0, Math.min(64, key.length));

    return result;
  }

  /** SHA-1 digest of the data (used by the 2011 message signature). */
  static byte[] hash(byte[] data) throws java.security.GeneralSecurityException {
    return MessageDigest.getInstance("SHA-1").digest(data);
  }

  /** HMAC-SHA1 of the data under the key (used by the 2011 message signature). */
  static byte[] hash(byte[] data, byte[] key) throws java.security.GeneralSecurityException {
    MessageDigest digest = MessageDigest.getInstance("SHA-1");
    return computeHmac(digest, normalizeKey(digest, key), data);
  }
}
