/*
 * Keys a BlockEngine at construction, marks the base cipher keyed for both directions, and binds
 * that engine into the cipher state in initCipher.
 */
package ValviTec;

class CryptoStream extends BlockCipherBase {
	private BlockEngine engine;

	CryptoStream(byte[] key, byte[] iv, int mode, int padding) {
		super(iv, 8, 8, mode, padding);
		this.engine = new BlockEngine();
		this.engine.setKey(key);
		this.keySet = true;
		this.encryptSupported = true;
		this.decryptSupported = true;
	}

	@Override
	protected void initCipher() throws Exception {
		CipherHelper.bindEngine(this.cipherState, this.engine);
	}
}
