/*
 * Holds the output of an authenticated cipher: the data kept in the BlockOutput base, plus a tag,
 * which open leaves null.
 */
package ValviTec;

/** The result of an authenticated cipher: the data and, after encryption, the tag. */
public class AeadOutput extends BlockOutput {
    private final byte[] tag;

    public AeadOutput(byte[] data, byte[] tag) {
        super(data);
        this.tag = tag;
    }

    public byte[] getTag() {
        return tag;
    }
}
