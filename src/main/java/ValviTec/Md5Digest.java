/*
 * Computes MD5 digests through DigestBase, passing "MD5" and null.
 */
package ValviTec;

public class Md5Digest extends DigestBase {
    public Md5Digest() throws CryptoException {
        super("MD5", null);
    }
}
