/*
 * Passes the digest name "MD5" and the key on to DigestBase, which does the work.
 */
package ValviTec;

public class HmacMd5 extends DigestBase {
    public HmacMd5(byte[] key) throws CryptoException {
        super("MD5", key);
    }
}
