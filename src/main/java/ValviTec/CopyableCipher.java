/*
 * A KeccakDigest set to hash size 224 and rate 144, whose clone copies the running state into a
 * new instance.
 */
package ValviTec;

public class CopyableCipher extends KeccakDigest
{
    public CopyableCipher() {
        this.hashSize = 224;
        this.rate = 144;
        try {
            this.reset();
        }
        catch (Exception e) {
            // A reset failure is swallowed, leaving the object constructed.
            return;
        }
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        final CopyableCipher copyTo = new CopyableCipher();
        this.copyState(copyTo);
        return copyTo;
    }
}
