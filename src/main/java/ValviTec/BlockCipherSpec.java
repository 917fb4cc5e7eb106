/*
 * Configures a 64-bit-block cipher taking 128- or 192-bit keys, builds its engines, and adjusts
 * parity on each 8-byte key block whenever a key is set.
 */
package ValviTec;

public class BlockCipherSpec extends BaseCipherSpec {
	
	public BlockCipherSpec() {
		keySizes = new KeySpec[] { new KeySpec(128, 192, 64) };
		blockSize = 64;
	}

	@Override
	public CipherEngine createEncryptor(byte[] key, byte[] iv) throws CryptoException {
		return new DesEdeCipher(key, iv, mode, padding);
	}

	@Override
	public CipherEngine createDecryptor(byte[] key, byte[] iv) throws CryptoException {
		return new DesEdeCbcCipher(key, iv, mode, padding);
	}

	@Override
	public void setKey(byte[] key) throws CryptoException {
		super.setKey(key);

		adjustParity(this.key, 0);
		adjustParity(this.key, 8);

		// A 16-byte key gets two parity passes; a 24-byte key gets three.
		if (this.key.length == 24)
			adjustParity(this.key, 16);
	}
}
