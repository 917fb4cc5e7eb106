/*
 * Computes SHA-512 digests through DigestBase; the no-argument constructor passes a null key.
 */
package ValviTec;

/**
 * SHA-512 message digest.
 */
public class Sha512Digest extends DigestBase {

	public Sha512Digest() throws CryptoException {
		this(null);
	}

	public Sha512Digest(byte[] key) throws CryptoException {
		super("SHA512", key);
	}
}
