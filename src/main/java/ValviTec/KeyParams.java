/*
 * Holds the key length in bytes and derives the salt length from it, so a 32-byte key gives a
 * 16-byte salt.
 */
package ValviTec;

/**
 * ZIP-AES key sizes: a 16-, 24- or 32-byte key with a salt of half its length.
 */
class KeyParams {
    private final int keyLength;

    KeyParams(int keyLength) {
        this.keyLength = keyLength;
    }

    int getKeyLength() {
        return keyLength;
    }

    int getSaltLength() {
        return keyLength / 2;
    }
}
