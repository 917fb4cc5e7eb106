/*
 * Wraps the JDK's AES/GCM/NoPadding cipher. seal encrypts and splits the JDK result, which ends
 * with the tag, into data and tag. open decrypts data that already ends with the tag, and the JDK
 * checks the tag. Both use the tag length currently set on this cipher. seal takes the associated
 * data from the associatedData field, while open takes it as an argument.
 */
package ValviTec;

import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM computed by the JDK. Tags of 96 to 128 bits (128 by default); a generated key has 256
 * bits. Decryption takes the ciphertext followed by the tag.
 */
class AesGcmCipher extends AeadCipher {
    AesGcmCipher() {
        // The allowed tag lengths cover 96 to 128 bits. 128 lies in that range, and any failure
        // here is rethrown unchecked.
        tagLengthRanges = new KeySpec[] {new KeySpec(96, 128, 8)};
        try {
            setTagLength(128);
        } catch (WebApiException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void generateKey() {
        key = CryptoUtil.randomBytes(32);
    }

    @Override
    public AeadOutput seal(byte[] key, byte[] data, byte[] nonce) throws WebApiException {
        byte[] sealed = run(Cipher.ENCRYPT_MODE, key, data, nonce, associatedData);
        // For example, a 128-bit tag is 16 bytes, so sealing 20 bytes gives 36, which are split
        // into 20 data bytes and 16 tag bytes.
        int tagBytes = getTagLength() / 8;
        return new AeadOutput(Arrays.copyOf(sealed, sealed.length - tagBytes),
            Arrays.copyOfRange(sealed, sealed.length - tagBytes, sealed.length));
    }

    @Override
    public AeadOutput open(byte[] key, byte[] data, byte[] nonce, byte[] associatedData) throws WebApiException {
        return new AeadOutput(run(Cipher.DECRYPT_MODE, key, data, nonce, associatedData), null);
    }

    private byte[] run(int op, byte[] key, byte[] data, byte[] nonce, byte[] aad) throws WebApiException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(op, new SecretKeySpec(key, "AES"), new GCMParameterSpec(getTagLength(), nonce));
            cipher.updateAAD(aad);
            return cipher.doFinal(data);
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            throw new WebApiException("AES-GCM failed: " + CrmException2.messageOf(e));
        }
    }
}
