/*
 * SHA224 digest over DigestBase; the no-argument form passes a null source.
 */
package ValviTec;

public class Sha224Digest extends DigestBase
{
    public Sha224Digest() throws CryptoException {
        this(null);
    }
    
    public Sha224Digest(final byte[] source) throws CryptoException {
        super("SHA224", source);
    }
}
