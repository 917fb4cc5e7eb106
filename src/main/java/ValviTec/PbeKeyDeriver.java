/*
 * Stretches a password and salt with KeyStretcher at 1000 iterations into a cipher key, a MAC key
 * of the same length and a two-byte check value. The last password, salt and key length are kept,
 * so deriveKeys skips the work when all three repeat. deriveKeysAuto picks the salt first: it
 * reuses the stored salt when that is enabled and the length matches, and otherwise draws fresh
 * random bytes.
 */
package ValviTec;

class PbeKeyDeriver {

	byte[] cipherKey = null;
	byte[] macKey = null;
	byte[] checkValue = null;
	int keyLength = 0;
	byte[] salt = new byte[0];
	byte[] password = new byte[0];
	boolean useCachedSalt = false;

	public PbeKeyDeriver() {
	}

	public void setUseCachedSalt(boolean useCachedSalt) {
		this.useCachedSalt = useCachedSalt;
	}

	public byte[] getCipherKey() {
		return this.cipherKey;
	}

	public byte[] getMacKey() {
		return this.macKey;
	}

	public byte[] getCheckValue() {
		return this.checkValue;
	}

	public byte[] getSalt() {
		return this.salt;
	}

	public void deriveKeys(byte[] password, byte[] salt, KeyParams keyParams)
			throws ProcessingException {
		if (java.util.Arrays.equals(password, this.password)
				&& java.util.Arrays.equals(salt, this.salt)
				&& this.keyLength == keyParams.getKeyLength())
			return;

		KeyStretcher keyStretcher = new KeyStretcher(password, salt, 1000);

		int keySize = keyParams.getKeyLength();
		// With a 16-byte key, 34 bytes are derived: bytes 0–15 form the cipher key, 16–31 the MAC
		// key and 32–33 the check value.
		byte[] keyData = keyStretcher
				.derive(2 + 2 * keySize);

		this.cipherKey = new byte[keySize];
		this.macKey = new byte[keySize];
		this.checkValue = new byte[2];

		System.arraycopy(keyData, 0, this.cipherKey, 0, keySize);
		System.arraycopy(keyData, keySize, this.macKey, 0, keySize);
		System.arraycopy(keyData, keySize * 2, this.checkValue, 0, 2);

		this.password = password;
		this.salt = salt;
		this.keyLength = keyParams.getKeyLength();
	}

	public void deriveKeysAuto(byte[] password, KeyParams keyParams)
			throws Exception {
		byte[] myNewSalt = null;

		if (this.useCachedSalt && this.salt.length == keyParams.getSaltLength())
			myNewSalt = this.salt;
		else
			myNewSalt = RandomBytes.generate(keyParams.getSaltLength());

		deriveKeys(password, myNewSalt, keyParams);
	}

}
