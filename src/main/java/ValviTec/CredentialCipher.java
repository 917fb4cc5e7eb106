/*
 * Encrypts credential bytes under a password into one Base64 string that bundles everything except
 * the password needed to reverse it.
 */
package ValviTec;

import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption of stored credentials: a key is derived from the password with
 * PBKDF2-HMAC-SHA256 over a random salt, the data is encrypted with AES-CBC, and the result is
 * Base64 of salt, IV and ciphertext.
 */
public class CredentialCipher
{
   public static String encrypt(String password, byte[] data) throws Exception {
      // A fresh salt and IV are drawn on every call, so the same password and data give a
      // different result each time.
      SecureRandom random = new SecureRandom();
      byte[] salt = new byte[16];
      byte[] iv = new byte[16];
      random.nextBytes(salt);
      random.nextBytes(iv);
      SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
      // 10000 iterations of PBKDF2 give a 128-bit key, so the cipher runs as AES-128.
      byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 128)).getEncoded();
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
      byte[] encrypted = cipher.doFinal(data);
      // Layout: bytes 0 to 15 hold the salt, 16 to 31 the IV, and the ciphertext follows from 32.
      // For example, 20 data bytes pad to 32, making 64 bytes and 88 Base64 characters, and
      // decryption must split the bytes at the same offsets.
      byte[] out = new byte[salt.length + iv.length + encrypted.length];
      System.arraycopy(salt, 0, out, 0, 16);
      System.arraycopy(iv, 0, out, 16, 16);
      System.arraycopy(encrypted, 0, out, 32, encrypted.length);
      return Base64.getEncoder().encodeToString(out);
   }
}
