/*
 * Declares the state and calls a digest implementation shares: hashSize and hashValue hold its
 * size and last result, update feeds bytes, digest completes, and reset starts over. clone is
 * Object's shallow copy, so a clone shares the hashValue array with the original.
 */
package ValviTec;

/**
 * Base of the sponge digests: the output size in bits and the last hash value.
 */
public abstract class Digest implements Cloneable {
    protected int hashSize;
    protected byte[] hashValue;

    protected abstract void update(byte[] data, int offset, int length);

    protected abstract byte[] digest();

    public abstract void reset() throws WebApiException;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Public so that callers outside the class can copy a digest; subclasses that hold arrays
        // or engines share them with the copy unless they override this.
        return super.clone();
    }
}
