/*
 * Base class for authenticated ciphers. It keeps a nonce, associated data and a tag length
 * alongside the key and data inherited from BaseCipher, and routes each encrypt and decrypt
 * overload to the abstract seal and open. The no-argument encrypt first generates a key if none is
 * set, then uses the stored key, data and nonce. The no-argument decrypt uses the stored values as
 * they are. The static factory maps an algorithm name to a concrete subclass, and recognizes only
 * "AES-GCM".
 */
package ValviTec;

public abstract class AeadCipher extends BaseCipher
{
    protected byte[] associatedData;
    private byte[] nonce;
    private int tagLength;
    protected KeySpec[] tagLengthRanges;
    
    public AeadCipher() {
        this.associatedData = new byte[0];
        this.nonce = new byte[0];
        this.tagLengthRanges = null;
    }
    
    public void setNonce(final byte[] array) {
        // The nonce is cloned, so later changes to the caller's array do not alter it; setData
        // does the same for the data.
        this.nonce = array.clone();
    }
    
    public void setAssociatedData(final byte[] array) throws WebApiException {
        // The caller's array is stored as is.
        this.associatedData = array;
    }
    
    public int getTagLength() {
        return this.tagLength;
    }
    
    public void setTagLength(final int tagLength) throws WebApiException {
        // A rejected length throws and leaves the previous tag length in place.
        if (!this.isValidTagLength(tagLength)) {
            throw new WebApiException("Tag length is not valid.");
        }
        this.tagLength = tagLength;
    }
    
    @Override
    public void setData(final byte[] array) {
        this.data = array.clone();
    }
    
    public abstract AeadOutput seal(final byte[] key, final byte[] data, final byte[] nonce) throws WebApiException;
    
    public abstract AeadOutput open(final byte[] key, final byte[] data, final byte[] nonce, final byte[] associatedData) throws WebApiException;
    
    @Override
    public BlockOutput encrypt() throws WebApiException {
        if (this.key == null) {
            this.generateKey();
        }
        return this.encrypt(this.key, this.data, this.nonce);
    }
    
    @Override
    public BlockOutput decrypt() throws WebApiException {
        return this.decrypt(this.key, this.data, this.nonce);
    }
    
    @Override
    public BlockOutput encrypt(final byte[] key, final byte[] data) throws WebApiException {
        // seal takes the associated data from the field; open receives it.
        return this.seal(key, data, this.nonce);
    }
    
    @Override
    public BlockOutput decrypt(final byte[] key, final byte[] data) throws WebApiException {
        return this.open(key, data, this.nonce, this.associatedData);
    }
    
    public AeadOutput encrypt(final byte[] key, final byte[] data, final byte[] nonce) throws WebApiException {
        return this.seal(key, data, nonce);
    }
    
    public AeadOutput decrypt(final byte[] key, final byte[] data, final byte[] nonce) throws WebApiException {
        return this.open(key, data, nonce, this.associatedData);
    }
    
    public static AeadCipher defaultCipher() throws WebApiException {
        return getCipher("AES-GCM");
    }
    
    /**
     * The name must match exactly, case included, because equals is used; any other name throws
     * with the name in the message.
     */
    public static AeadCipher getCipher(final String s) throws WebApiException {
        if (s.equals("AES-GCM")) {
            return new AesGcmCipher();
        }
        throw new WebApiException("Cryptographic algorithm " + s + " is not supported.");
    }
    
    /**
     * Walks each range from minSize to maxSize in steps of step and accepts n only if it lands on
     * one of those values; for a range 96..128 with step 8, 104 passes and 100 does not.
     */
    private boolean isValidTagLength(final int n) {
        for (int i = 0; i < this.tagLengthRanges.length; ++i) {
            for (int length = this.tagLengthRanges[i].minSize(); length <= this.tagLengthRanges[i].maxSize(); length += this.tagLengthRanges[i].step()) {
                if (length == n) {
                    return true;
                }
            }
        }
        return false;
    }
}
