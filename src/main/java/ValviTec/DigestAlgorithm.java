/*
 * Base for named hash algorithms whose subclasses implement reset, update and finishDigest;
 * everything else here is built from those three. getDefault and forName create SHA1 or MD5
 * instances. computeDigest and digestStream reset, feed and finish in a single call. processChunk
 * and updateAndCopy feed the running state without resetting, so a caller can hash data while
 * passing it through. The finished value is kept in digestBytes, which getDigest returns directly
 * and the one-shot methods return as a clone; the capability queries give fixed answers.
 */
package ValviTec;

import java.io.IOException;
import java.io.InputStream;

public abstract class DigestAlgorithm implements CipherEngine {

    /**
     * Digest length in bytes
     */
    protected int digestLength = 0;

    /**
     * Digest value
     */
    protected byte[] digestBytes = new byte[0];

    /**
     * Block length
     */
    protected int blockSize = 0;

    /**
     * Returns the default implementation of a digest algorithm. If not
     * supported, throws a ProcessingException instead.
     *
     * @return instance of the Digest class
     *
     * @throws ProcessingException  if the default implementation is not supported;
     *                              instance is not initialized.
     */
    public static DigestAlgorithm getDefault() throws ProcessingException
    {

        // Always delegates to forName with "SHA1", so it fails only if that branch would.
        return forName("SHA1");

    }

    /**
     * Returns an implementation of a digest algorithm. If not supported,
     * throws a ProcessingException instead.
     *
     * @param algorithmName algorithm name, e.g. "SHA1"
     * @return instance of the Digest class
     *
     * @throws ProcessingException  if the algorithm is not supported; instance
     *                              is not initialized.
     */
    public static DigestAlgorithm forName(String algorithmName) throws ProcessingException
    {

        // Exact, case-sensitive match: "sha1", "SHA-1" and "SHA-256" all throw
        // ProcessingException, and a null name throws NullPointerException from equals.
        if (algorithmName.equals("SHA1")) {
          return new Sha1Algorithm();
        } else if (algorithmName.equals("MD5")) {
          return new Md5Algorithm();
        } else {
          throw new ProcessingException("Hash algorithm " + algorithmName + " is not supported.");
        }

    }

    /**
     * Returns true if this digest is reusable for multiple streams.
     *
     * @return true if digest is reusable
     */
    public boolean isReusable() {
        // Fixed true for every subclass; no state is consulted.
        return true;
    }

    /**
     * Returns true if this digest is skippable.
     *
     * @return true if digest is skippable
     */
    public boolean isSkippable() {
        return true;
    }

    /**
     * Returns this algorithm's block size
     *
     * @return block size in bytes, or 0 if block size is unspecified.
     */
    public int getBlockSize() {
        // Returns 0 even when a subclass assigns the blockSize field, which this method never
        // reads.
        return 0;
    }

    /**
     * Returns the data alignment of this algorithm.
     *
     * @return data alignment
     */
    public int getAlignment() {
        return 0;
    }

    /**
     * Returns this algorithm's digest length in bytes.
     *
     * @return digest length, in bytes.
     */
    public int getDigestLength() {
        return digestLength;
    }

    /**
     * Returns the digest of data previously processed by processChunk,
     * computeDigest or digestStream.
     *
     * @return digest value
     */
    public byte[] getDigest() {
        // Hands out the stored array itself, not a copy; it is the empty array until some finish
        // has run.
        return digestBytes;
    }

    /**
     * Updates the digest with the given data and copies a slice of the
     * provided data into the given destination buffer. Please note that this
     * method does not reset the digest algorithm used.
     *
     * @param chunk  input buffer
     * @param sourceOffset input data offset
     * @param length input data length
     * @param finalChunk output buffer
     * @param targetOffset output offset
     *
     * @return number of bytes copied.
     */
    public int updateAndCopy(
            byte[] chunk, int sourceOffset, int length,
            byte[] finalChunk, int targetOffset
    ) throws ProcessingException {

        // No reset happens here, so these bytes extend whatever the instance already absorbed;
        // update runs before the copy, so a failing update leaves the target untouched.
        update(chunk, sourceOffset, length);

        // Out-of-range offsets or length throw IndexOutOfBoundsException here, after the hash has
        // already taken the bytes.
        System.arraycopy(chunk, sourceOffset, finalChunk, targetOffset, length);

        return length;

    }

    /**
     * Updates the digest with the provided input data and finalizes digest
     * computation. Returns a copy of the input data as the result of the
     * method. Digest value can be retrieved by calling
     * DigestAlgorithm.getDigest() method.
     *
     * @param chunk  input buffer
     * @param offset input data offset
     * @param length input data length
     *
     * @return buffer with a copy of the data processed.
     */
    public byte[] processChunk(
            byte[] chunk, int offset, int length
    ) throws ProcessingException {

        // Continues the current state, so callers who want a digest of this chunk alone must reset
        // first; the state after finishDigest depends on the subclass.
        update(chunk, offset, length);

        digestBytes = finishDigest();

        // Return a copy of the input buffer
        byte[] finalChunk = new byte[length];
        // For length 0 the returned copy is an empty array.
        System.arraycopy(chunk, offset, finalChunk, 0, length);

        return finalChunk;

    }

    /**
     * Resets the digest instance so that digest can be computed again.
     */
    public abstract void reset() throws ProcessingException;

    /**
     * Returns the digest of the data in the input buffer
     *
     * @param buffer input data
     *
     * @return digest value
     */
    public byte[] digest(byte[] buffer) throws ProcessingException {

        return computeDigest(buffer, 0, buffer.length);

    }

    /**
     * Returns the digest of the data in the input buffer
     *
     * @param buffer input data
     * @param offset input data offset
     * @param length input data length
     *
     * @return digest value
     */
    public byte[] computeDigest(
            byte[] buffer, int offset, int length
    ) throws ProcessingException {

        // Clears prior updates so the result covers only the bytes from offset up to
        // offset+length.
        reset();

        update(buffer, offset, length);

        digestBytes = finishDigest();

        // The clone keeps the stored digestBytes safe from changes the caller makes to the
        // returned array.
        return digestBytes.clone();

    }

    /**
     * Returns the digest of the data from the input stream
     *
     * @param stream input stream
     *
     * @return message digest
     */
    public byte[] digestStream(
            InputStream stream
    ) throws ProcessingException, IOException {

        reset();

        // Fixed 32768-byte read buffer, e.g. a 100000-byte stream needs at least four reads (three
        // full, then 1696 bytes) before read returns -1.
        byte[] buffer = new byte[32768];

        int bytesRead = 0;
        int offset = 0;

        // The loop ends once read returns -1 at end of stream; the stream is left open.
        while ((bytesRead = stream.read(buffer, 0, buffer.length)) > 0) {
            update(buffer, 0, bytesRead);
        }

        digestBytes = finishDigest();

        return digestBytes.clone();

    }

    /**
     * Updates digest with the data.
     *
     * Must be implemented by a subclass.
     *
     * @param buffer  input data
     * @param offset  offset in the input data
     * @param length  input data length
     *
     * @throws ProcessingException  if updating the digest fails
     */
    protected abstract void update(
            byte[] buffer, int offset, int length
    ) throws ProcessingException;

    /**
     * Finishes digest calculation.
     *
     * Must be implemented by a subclass.
     *
     * @return  final digest
     *
     * @throws ProcessingException  if processing of the data passed to
     *                              update() fails
     */
    protected abstract byte[] finishDigest()
            throws ProcessingException;
}
