/*
 * A plain holder with package-visible fields; data stays null until the encoder assigns it.
 */
package ValviTec;

/**
 * Encoded bytes of one element as BerCodec.toChunk makes them, with the count of extra bytes that
 * its indefinite-length encoding added.
 */
class BerChunk {
    byte[] data;
    int extra = 0;

    BerChunk() {
    }
}
