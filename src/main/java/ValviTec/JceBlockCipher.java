/*
 * Instances keep an algorithm name and their own copy of the key, and pass each block the base
 * class fills to transform. The static helpers let code that holds keys as words run the same
 * transform through packKey and unpackKey. Every transform call builds and initialises a fresh
 * Cipher.
 */
package ValviTec;

import java.security.Provider;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A block cipher the JDK (or, for ciphers the JDK lacks, the Bouncy Castle provider) computes,
 * on the block-mode base; also the single-block transform the cipher helpers call.
 */
class JceBlockCipher extends BlockCipherBase {
    private static Provider extra;
    private final String algorithm;
    private final byte[] key;

    JceBlockCipher(String algorithm, byte[] key, byte[] iv, int blockSize, int mode, int padding) {
        super(iv, blockSize, blockSize, mode, padding);
        this.algorithm = algorithm;
        // Cloned, so a later change to the caller's array does not change this cipher's key.
        this.key = key.clone();
        // Key and IV are both given here, so the base's set flags are raised at once.
        keySet = true;
        ivSet = true;
    }

    @Override
    protected void processBlock() throws Exception {
        transform(algorithm, key, block, 0, blockSize, forward());
    }

    /**
     * Encrypts or decrypts one block of data in place (ECB, no padding).
     */
    static void transform(String algorithm, byte[] key, byte[] data, int offset, int length, boolean encrypt)
            throws Exception {
        // ECB without padding makes one call a plain series of block transforms. The length must
        // be a whole number of cipher blocks, or doFinal throws.
        String transformation = algorithm + "/ECB/NoPadding";
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(transformation);
        } catch (java.security.NoSuchAlgorithmException e) {
            // Used only when the JDK offers no such cipher.
            cipher = Cipher.getInstance(transformation, extraProvider());
        }
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, algorithm));
        // The output is written over the input at the same offset.
        cipher.doFinal(data, offset, length, data, offset);
    }

    /**
     * A key as words: the first word is the key length in bytes, the rest the key bytes four to a
     * word, big-endian.
     */
    static int[] packKey(byte[] key) {
        // Example: the 5-byte key 01 02 03 04 05 gives {5, 0x01020304, 0x05000000}; the unused
        // bytes of the last word stay zero.
        int[] words = new int[1 + (key.length + 3) / 4];
        words[0] = key.length;
        for (int i = 0; i < key.length; i++) {
            words[1 + i / 4] |= (key[i] & 0xff) << (24 - 8 * (i % 4));
        }
        return words;
    }

    static byte[] unpackKey(int[] words) {
        // words[0] restores the exact length, so the filler bytes in the last word are dropped.
        byte[] key = new byte[words[0]];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (words[1 + i / 4] >>> (24 - 8 * (i % 4)));
        }
        return key;
    }

    static Provider extraProvider() throws Exception {
        // Not installed in Security, so the JDK's own choices stay as they are.
        if (extra == null) {
            // Loaded by reflection, so the library is needed only at run time and only when a
            // fallback happens. A missing library shows up as ClassNotFoundException.
            extra = (Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider")
                    .getDeclaredConstructor().newInstance();
        }
        return extra;
    }
}
