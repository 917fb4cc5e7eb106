/*
 * Copies on every set and get, so callers never share the stored array; null is stored as the
 * empty array.
 */
package ValviTec;

/**
 * A byte array value that may be empty.
 */
class ByteBuffer2 {
    private byte[] bytes = CommonConstants.EMPTY_BYTES;

    byte[] getBytes() {
        return bytes.clone();
    }

    void setBytes(byte[] value) {
        bytes = value == null ? CommonConstants.EMPTY_BYTES : value.clone();
    }

    void setBytes(byte[] value, int length) {
        // Truncates or zero-pads to length; a null value throws instead of clearing.
        bytes = java.util.Arrays.copyOf(value, length);
    }

    void setData(byte[] value) {
        setBytes(value);
    }

    void clear() {
        bytes = CommonConstants.EMPTY_BYTES;
    }

    int length() {
        return bytes.length;
    }
}
