/*
 * Base for hash algorithms chosen by name. Subclasses supply reset, update and finishDigest, and
 * this class builds one-shot, streaming and pass-through hashing from those three. computeDigest
 * and digestStream always reset, feed the data and store the result in the digest field.
 * processChunk and updateAndCopy instead feed data into whatever state the instance already holds.
 * The last finished value stays in digest; getDigest hands back that array itself, while the
 * one-shot methods return a clone.
 */
package ValviTec;

import java.io.IOException;
import java.io.InputStream;

abstract class AbstractDigest implements CipherEngine {

    /**
     * Digest length in bytes
     */
    protected int digestLength = 0;

    /**
     * Digest value
     */
    protected byte[] digest = new byte[0];

    /**
     * Block length
     */
    protected int blockSize = 0;

    /**
     * Returns the digest algorithm instance with a given name.
     *
     * @param algorithmName algorithm name, e.g. "SHA1" or "MD5"
     * @return instance of the Digest algorithm
     *
     */
    public static AbstractDigest forName(String algorithmName) throws CryptoException
    {

        // Matching is exact and case-sensitive, so "sha1" or "SHA-1" reach the exception, and a
        // null name throws NullPointerException from equals.
        if (algorithmName.equals("SHA1")) {
          return new Sha1Digest();
        } else if (algorithmName.equals("MD5")) {
          return new Md5Digest();
        } else if (algorithmName.equals("SHA-256")) {
          return new Sha256Digest();
        } else {
          throw new CryptoException("Hash algorithm " + algorithmName + " is not supported.");
        }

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
        // Returns the stored array itself, so a caller's changes alter what later calls see;
        // before any finish it is the empty array.
        return digest;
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
    ) throws CryptoException {

        // The hash is fed before the copy, so a failing update copies nothing; there is no reset,
        // so these bytes extend any earlier updates.
        update(chunk, sourceOffset, length);

        // Throws IndexOutOfBoundsException when either range runs past its array, after the hash
        // has already absorbed the bytes.
        System.arraycopy(chunk, sourceOffset, finalChunk, targetOffset, length);

        return length;

    }

    /**
     * Updates the digest with the provided input data and finalizes digest
     * computation. Returns a copy of the input data as the result of the
     * method. Digest value can be retrieved by calling
     * AbstractDigest.getDigest() method.
     *
     * @param chunk  input buffer
     * @param offset input data offset
     * @param length input data length
     *
     * @return buffer with a copy of the data processed.
     */
    public byte[] processChunk(
            byte[] chunk, int offset, int length
    ) throws CryptoException {

        // Adds to the current state without resetting, so a digest of this chunk alone needs a
        // reset call beforehand.
        update(chunk, offset, length);

        digest = finishDigest();

        // Return a copy of the input buffer
        byte[] finalChunk = new byte[length];
        // The copy is exactly length bytes; length 0 yields an empty array and a digest of
        // whatever was fed earlier.
        System.arraycopy(chunk, offset, finalChunk, 0, length);

        return finalChunk;

    }

    /**
     * Resets the digest instance so that digest can be computed again.
     */
    public abstract void reset() throws CryptoException;

    /**
     * Returns the digest of the data in the input buffer
     *
     * @param buffer input data
     *
     * @return digest value
     */
    public byte[] digest(byte[] buffer) throws CryptoException {

        // Covers the whole array from offset 0; a null buffer throws NullPointerException on
        // buffer.length.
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
    ) throws CryptoException {

        // Resetting first keeps earlier updates or processChunk calls out of this digest.
        reset();

        update(buffer, offset, length);

        digest = finishDigest();

        // The clone lets the caller modify the result without touching the stored digest that
        // getDigest returns.
        return digest.clone();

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
    ) throws CryptoException, IOException {

        reset();

        // Data is fed at most 32768 bytes per read, e.g. a 70000-byte stream read fully each time
        // takes reads of 32768, 32768 and 4464 before read returns -1.
        byte[] buffer = new byte[32768];

        int bytesRead = 0;
        int offset = 0;

        while ((bytesRead = stream.read(buffer, 0, buffer.length)) > 0) {
            update(buffer, 0, bytesRead);
        }

        digest = finishDigest();

        return digest.clone();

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
     * @throws CryptoException  if updating the digest fails
     */
    protected abstract void update(
            byte[] buffer, int offset, int length
    ) throws CryptoException;

    /**
     * Finishes digest calculation.
     *
     * Must be implemented by a subclass.
     *
     * @return  final digest
     *
     * @throws CryptoException  if processing of the data passed to update()
     *                          fails
     */
    protected abstract byte[] finishDigest()
            throws CryptoException;
}
