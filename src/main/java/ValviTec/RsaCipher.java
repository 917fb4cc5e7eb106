/*
 * Encrypts and decrypts byte blocks with RSA through the JDK Cipher, using the key given to init,
 * which must come first. Encryption builds a public key from the modulus and public exponent, and
 * decryption asks the key for its private form. Any failure, such as input too long for the
 * modulus, is rethrown as CrmException2 with code 508.
 */
package ValviTec;

import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import javax.crypto.Cipher;

/**
 * RSA with EME-PKCS1-v1_5 padding through the JDK: encrypt with the public values of the key,
 * decrypt with its private exponent.
 */
class RsaCipher {
    private RsaKey key;

    void init(RsaKey key) {
        this.key = key;
    }

    byte[] encrypt(byte[] data) {
        try {
            // A new Cipher for each call, so no state carries over between calls.
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePublic(new RSAPublicKeySpec(key.modulus, key.publicExponent)));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new CrmException2(e, 508, "RSA encryption failed: " + CrmException2.messageOf(e));
        }
    }

    byte[] decrypt(byte[] data) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, key.toPrivateKey());
            return c.doFinal(data);
        } catch (Exception e) {
            throw new CrmException2(e, 508, "RSA decryption failed: " + CrmException2.messageOf(e));
        }
    }
}
