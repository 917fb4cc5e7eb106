/*
 * Holds a byte array, keeping a copy of each buffer set.
 */
package ValviTec;

abstract class ByteValueHolder extends AbstractDigest {
    protected byte[] data = new byte[0];

    public void setData(byte[] buf) throws CryptoException {
        this.data = buf.clone();
    }
}
