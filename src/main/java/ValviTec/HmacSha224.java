package ValviTec;

/**
 * The HmacSha224 indicates the HMAC digest with the SHA-224 message digest algorithm.
 */
public class HmacSha224 extends DigestBase
{

    /**
     * Passes a null key on, so key handling rests with DigestBase.
     */
    public HmacSha224() throws CryptoException
    { this (null); }

    public HmacSha224(byte[] key) throws CryptoException
    { super("SHA224", key); }

}
