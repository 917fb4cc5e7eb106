/*
 * Computes MD4 digests through DigestBase, passing "MD4" and null.
 */
package ValviTec;

public class Md4Digest extends DigestBase {
    public Md4Digest() throws CryptoException {
        super("MD4", null);
    }
}
