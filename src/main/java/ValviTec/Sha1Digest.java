/*
 * A DigestBase built with the name SHA1 and null as its second argument.
 */
package ValviTec;

public class Sha1Digest extends DigestBase {
    public Sha1Digest() throws CryptoException {
        super("SHA1", null);
    }
}
