/*
 * Wraps an output array; getData returns the stored array itself, not a copy.
 */
package ValviTec;

/** The result of a cipher: the output data. */
public class BlockOutput {
    private final byte[] data;

    public BlockOutput(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
