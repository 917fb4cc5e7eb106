/*
 * A DigestBase built with the name SHA-256 and null as its second argument.
 */
package ValviTec;

public class Sha256Digest extends DigestBase {
    public Sha256Digest() throws CryptoException {
        super("SHA-256", null);
    }
}
