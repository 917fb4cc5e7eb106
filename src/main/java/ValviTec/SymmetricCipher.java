/*
 * Holds the configuration of one named cipher; no engine exists until getCipher or getDecipher is
 * called. The lower-cased name fixes the allowed key sizes at construction and later picks the
 * engine classes. setKey checks the key against those sizes and copies it. Each call builds a new
 * engine from the current key and mode, a 16-byte zero IV and padding argument 2, so engines share
 * no state.
 */
package ValviTec;

/**
 * A symmetric cipher chosen by name, with its key, mode (1 ECB, 2 CBC, 3 CFB, 4 OFB) and, for TEA
 * and XTEA, round count (both directions); getCipher and getDecipher give its engines (zero IV, padding off).
 */
public class SymmetricCipher {
    private final String name;
    private final KeySpec[] keySizes;
    private int keySize;
    private int iterations = 32;
    private int mode = 1;
    private byte[] key;

    SymmetricCipher(String name) {
        this.name = name.toLowerCase();
        // Names are matched lower-cased, so "AES" and "TripleDES" work; any other name throws
        // IllegalArgumentException.
        switch (this.name) {
            case "des": keySizes = new KeySpec[] {new KeySpec(64, 64, 64)}; break;
            case "3des": case "tripledes": keySizes = new KeySpec[] {new KeySpec(128, 192, 64)}; break;
            case "aes": case "twofish": keySizes = new KeySpec[] {new KeySpec(128, 256, 64)}; break;
            case "cast5": case "cast128": keySizes = new KeySpec[] {new KeySpec(40, 128, 8)}; break;
            case "idea": case "tea": case "xtea": keySizes = new KeySpec[] {new KeySpec(128, 128, 128)}; break;
            case "blowfish": keySizes = new KeySpec[] {new KeySpec(32, 448, 8)}; break;
            case "rc2": case "rc4": case "arcfour": keySizes = new KeySpec[] {new KeySpec(40, 1024, 8)}; break;
            default: throw new IllegalArgumentException(name);
        }
        // keySize starts at the first spec's largest size.
        keySize = keySizes[0].maxSize();
    }

    /**
     * Not checked against the allowed sizes; setKey overwrites it with the real key length.
     */
    public void setKeySize(int keySize) {
        this.keySize = keySize;
    }

    /**
     * Used only by the TEA and XTEA engines.
     */
    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    public void setKey(byte[] key) throws AlgorithmException {
        // A 24-byte key, for example, is checked as 192 bits and keySize becomes 192.
        int bits = key.length * 8;
        if (!CryptoUtil.isValidKeySize(keySizes, bits)) {
            CryptoUtil.throwInvalidKeySize(keySizes);
        }
        // The key is copied, so later changes to the caller's array don't reach engines built
        // afterwards.
        this.key = key.clone();
        this.keySize = bits;
    }

    public void setMode(int mode) throws AlgorithmException {
        if (mode < 1 || mode > 4) {
            throw new AlgorithmException("Cipher mode " + mode + " is not supported.");
        }
        this.mode = mode;
    }

    /** The encrypting engine for the key set. */
    public CipherEngine getCipher() throws AlgorithmException {
        return engine(true);
    }

    /** The decrypting engine for the key set. */
    public CipherEngine getDecipher() throws AlgorithmException {
        return engine(false);
    }

    private CipherEngine engine(boolean encrypt) throws AlgorithmException {
        if (key == null) {
            throw new AlgorithmException("No key is set.");
        }
        // The IV is 16 zero bytes whatever the block size, the 8-byte ciphers included.
        byte[] iv = new byte[16];
        BlockCipherBase engine;
        switch (name) {
            // RC4 returns before the encrypting flag is set, with one engine type for both
            // directions. IDEA, TEA, XTEA and RC2 also use one class each and learn the direction
            // only through that flag.
            case "rc4": case "arcfour": return new Rc4Engine(key);
            case "des": engine = encrypt ? new IntKeyCipherBlock(key, iv, mode, 2) : new AesCipher(key, iv, mode, 2); break;
            case "3des": case "tripledes":
                engine = encrypt ? new DesEdeCipher(key, iv, mode, 2) : new DesEdeCbcCipher(key, iv, mode, 2); break;
            case "aes": engine = encrypt ? new SymmetricBlockEncryptEngine(key, iv, mode, 2)
                    : new SymmetricBlockCipherEngine(key, iv, mode, 2); break;
            case "cast5": case "cast128":
                engine = encrypt ? new CipherModeAdapter(key, iv, mode, 2) : new BlockDecryptor(key, iv, mode, 2); break;
            case "idea": engine = new CryptoStream(key, iv, mode, 2); break;
            case "tea": case "xtea":
                // tea passes variant 0 and xtea passes variant 1.
                engine = new CipherBlockStream(key, iv, mode, 2, iterations, name.equals("tea") ? 0 : 1); break;
            // EncryptingStream always pads and chains (CBC), so its decryptor does too.
            case "blowfish": engine = encrypt ? new EncryptingStream(key, iv, mode, 2)
                    : new JceBlockCipher("Blowfish", key, iv, 8, 2, 1); break;
            case "rc2": engine = new JceBlockCipher("RC2", key, iv, 8, mode, 2); break;
            // Only "twofish" reaches this branch, since the constructor rejects every other name.
            default: engine = new JceBlockCipher("Twofish", key, iv, 16, mode, 2); break;
        }
        engine.encrypting = encrypt;
        return engine;
    }
}
