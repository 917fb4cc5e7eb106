/*
 * Encodes and decodes an ASN.1 INTEGER (tag 2) held as a BigInteger in two's complement. Encoding
 * writes the minimal form from toByteArray, and decoding reads the content bytes back the same
 * way.
 */
package ValviTec;

import java.math.BigInteger;

/**
 * INTEGER of any size.
 */
class DerElement extends AbstractSequenceItem {
    BigInteger value = BigInteger.ZERO;

    DerElement() {
        tag = 2;
    }

    DerElement(BigInteger value) {
        this();
        this.value = value;
    }

    @Override
    public void encode(DerStream stream) throws CrmException2 {
        // toByteArray adds a leading zero where the top bit would otherwise read as a sign: 128
        // becomes 00 80, and -1 becomes FF.
        byte[] v = value.toByteArray();
        stream.write(v, 0, v.length, tag);
    }

    @Override
    protected int decodeContent(byte[] data, int index) {
        // When not all the content is present, index comes back unchanged and value is kept.
        if (index + contentLength > data.length) {
            return index;
        }
        // Zero content bytes carry no sign or value, so they are rejected.
        if (contentLength == 0) {
            throw new CrmException2(446, "Error decoding.");
        }
        // The bytes are read as signed big-endian, so 00 80 gives 128 and 80 gives -128.
        value = new BigInteger(java.util.Arrays.copyOfRange(data, index, index + contentLength));
        return decodeEnd(data, index + contentLength);
    }
}
