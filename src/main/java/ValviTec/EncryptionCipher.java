package ValviTec;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the text of one EncryptedData in CBC mode (3DES, DES or AES by name), a random IV in
 * front of the ciphertext as XML Encryption has it, and writes the Base64 cipher value through the
 * owner's writeText.
 */
class EncryptionCipher {
    private static final SecureRandom RANDOM = new SecureRandom();
    private CipherSpecBase owner;
    private byte[] key;
    private String algorithm;
    private final ByteArrayOutputStream plain = new ByteArrayOutputStream();

    void begin(CipherSpecBase owner, ByteBuffer2 key, String algorithm) {
        this.owner = owner;
        this.key = key.getBytes();
        this.algorithm = algorithm;
        plain.reset();
    }

    void update(String text) {
        plain.writeBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    void finish() {
        String name = algorithm.contains("AES") ? "AES" : algorithm.contains("3DES") ? "DESede" : "DES";
        try {
            Cipher c = Cipher.getInstance(name + "/CBC/PKCS5Padding");
            byte[] iv = new byte[name.equals("AES") ? 16 : 8];
            RANDOM.nextBytes(iv);
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, name), new IvParameterSpec(iv));
            byte[] body = c.doFinal(plain.toByteArray());
            byte[] all = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(body, 0, all, iv.length, body.length);
            owner.writeText(0, Base64Util.asString(Base64Util.encode(all, false)));
        } catch (Exception e) {
            throw new CrmException2(e, 613, "Cannot encrypt the data: " + CrmException2.messageOf(e));
        }
        plain.reset();
    }
}
