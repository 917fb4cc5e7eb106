/*
 * processChunk returns the transformed bytes as an array; updateAndCopy writes them into target
 * from targetOffset and returns an int.
 */
package ValviTec;

/**
 * A data transform that digests and block ciphers share: it takes a chunk and yields the data
 * it passes on.
 */
public interface CipherEngine {
    byte[] processChunk(byte[] chunk, int offset, int length) throws ProcessingException;

    int updateAndCopy(byte[] chunk, int sourceOffset, int length, byte[] target, int targetOffset)
            throws ProcessingException;
}
