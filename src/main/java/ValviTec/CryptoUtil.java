/*
 * Static crypto helpers: forwarders that set cipher, hash and random properties, factories that
 * ask the default CryptoProvider2 for algorithms by name, random filling, signing and key-size
 * checks against KeySpec ranges. signData hashes with the object from createSigner, then
 * signWithKey picks an RSA or DSA signer from the key's type. randomBytes and fillRandom go
 * through fillRandomRange, which creates an "RNG" source on each call and passes it to
 * fillFromGenerator.
 */
package ValviTec;

import java.math.BigInteger;

public class CryptoUtil {
	/**
	 * Group 1 captures the base name; optional suffixes for AES and arcfour key sizes, an -ede
	 * after 3des or tripledes, and a -cbc or -ecb mode are matched but not captured in group 1,
	 * e.g. "aes256-cbc" gives "aes" and "3des-ede-cbc" gives "3des".
	 */
	private static RegexPattern algorithmPattern = new RegexPattern("((?:3|triple)?des|aes|rc2|cast5|cast128|(?:blow|two)fish|rc4|idea|arcfour|(?:xx|x)?tea)((?<=aes)(?:128|192|256))?((?<=arcfour)(?:128|256))?(?:(?<=(?:3|triple)des)-ede)?(?:-(cbc|ecb))?", 4);

	public static void setKeySize(SymmetricCipher cipher, int keySize) {
		cipher.setKeySize(keySize);
	}

	public static void setIterations(SymmetricCipher cipher, int iterations) {
		cipher.setIterations(iterations);
	}

	public static void setKeyBytes(SymmetricCipher cipher, byte[] key) throws AlgorithmException {
		cipher.setKey(key);
	}

	public static void setMode(SymmetricCipher cipher, int mode) throws AlgorithmException {
		cipher.setMode(mode);
	}

	public static int getBitLength(HashAlgorithm hash) {
		return hash.getBitLength();
	}

	public static byte[] getSignatureBytes(HashAlgorithm hash) {
		return hash.getValue();
	}

	public static void setRandomSeed(RandomSource algorithm, byte[] seed) throws AlgorithmException {
		algorithm.addSeed(seed);
	}

	public static SymmetricCipher createSymmetricCipher(String name) throws AlgorithmException {
		RegexMatch match = algorithmPattern.newMatcher(name);
		if(match.matches()) {
			// Only the base name reaches the provider, so key-size and mode suffixes in the name
			// are not passed on.
			name = match.group(1);
			return CryptoProvider2.getDefault().createKeyAgreement(name);
		} else {
			throw new AlgorithmException("Symmetric algorithm \"" + name + "\" is not supported.");
		}
	}

	public static RandomSource tryCreateRandom(String name) {
		RandomSource generator = null;

		// Only AlgorithmException is turned into a null result; other exceptions still propagate.
		try {
			generator = CryptoProvider2.getDefault().createSignature(name);
		} catch (AlgorithmException exception) {
			// unsupported generators yield null
		}

		return generator;
	}

	public static HashAlgorithm createSigner(String name) throws AlgorithmException {
		return CryptoProvider2.getDefault().createMac(name);
	}

	public static RandomSource createVerifier(String name) throws AlgorithmException {
		return CryptoProvider2.getDefault().createCipher(name);
	}

	public static ConnectorBase createDigest(String name) throws AlgorithmException {
		return CryptoProvider2.getDefault().createDigest(name);
	}

	public static byte[] randomBytes(int count) {
		byte[] bytes = new byte[count];
		fillRandomRange(bytes, 0, count);
		return bytes;
	}

	public static void fillRandom(byte[] bytes) {
		fillRandomRange(bytes, 0, bytes.length);
	}

	public static void fillRandomRange(byte[] bytes, int offset, int length) {
		RandomSource generator = tryCreateRandom("RNG");
		fillFromGenerator(generator, bytes, offset, length);
	}

	public static void fillFromGenerator(RandomSource generator, byte[] bytes, int offset, int length) {
		// Clamps to the room left after offset: with a 10-byte array, offset 6 and length 8, only
		// 4 random bytes go to indexes 6 to 9.
		int count = Math.min(length, bytes.length - offset);
		byte[] random = new byte[count];
		generator.nextBytes(random);
		System.arraycopy(random, 0, bytes, offset, count);
	}

	public static byte[] signData(Object key, byte[] data, String algorithm) throws AlgorithmException {
		HashAlgorithm hash = createSigner(algorithm);
		byte[] digest = hash.compute(data);
		return signWithKey(key, digest, algorithm);
	}

	public static byte[] signWithKey(Object key, byte[] digest, String algorithm) throws AlgorithmException {
		Object signer;
		// The key's runtime type picks the signer; a key that is neither RsaKey nor DsaKey raises
		// AlgorithmException.
		if(key instanceof RsaKey) {
			signer = (RsaSigner)createDigest("RSA");
			((RsaSigner)signer).setKey((RsaKey)key);
			return ((RsaSigner)signer).sign(digest, algorithm);
		} else if(key instanceof DsaKey) {
			signer = (DsaSigner)createDigest("DSA");
			((DsaSigner)signer).setKey((DsaKey)key);
			return ((DsaSigner)signer).sign(digest, algorithm);
		} else {
			throw new AlgorithmException("Cannot use \"" + key.toString() + "\" algorithm for data signing.");
		}
	}

	public static byte[] toUnsignedBytes(BigInteger value) {
		// toByteArray gives two's-complement bytes with a leading zero sign byte when the top bit
		// is set, so 255 becomes {0x00, 0xFF} and then {0xFF}; zero becomes an empty array.
		byte[] bytes = value.toByteArray();
		return stripLeadingZero(bytes);
	}

	public static byte[] stripLeadingZero(byte[] bytes) {
		// At most one leading zero byte is removed.
		if(bytes[0] == 0) {
			byte[] stripped = new byte[bytes.length - 1];
			System.arraycopy(bytes, 1, stripped, 0, stripped.length);
			bytes = stripped;
		}

		return bytes;
	}

	public static int getMinimum(KeySpec range) {
		return range.minSize();
	}

	public static int getMaximum(KeySpec range) {
		return range.maxSize();
	}

	public static int getIncrement(KeySpec range) {
		return range.step();
	}

	public static boolean isValidKeySize(KeySpec[] ranges, int keySize) {
		for(int index = 0; index < ranges.length; ++index) {
			KeySpec range = ranges[index];
			// The size must lie within a range and sit on its step from the minimum: for 128..256
			// step 64, 192 passes, while 160 fails since 32 % 64 is 32.
			if(keySize >= getMinimum(range) && keySize <= getMaximum(range) && (keySize - getMinimum(range)) % getIncrement(range) == 0) {
				return true;
			}
		}

		return false;
	}

	public static void throwInvalidKeySize(KeySpec[] ranges) throws AlgorithmException {
		int minimum = 0;
		int maximum = 0;
		int increment = 0;

		for(int index = 0; index < ranges.length; ++index) {
			KeySpec range = ranges[index];
			// Zero stands for not yet set, so the first range seeds minimum and maximum; the
			// increment comes from the first range alone.
			if(minimum == 0 || getMinimum(range) < minimum) {
				minimum = getMinimum(range);
			}

			if(maximum == 0 || getMaximum(range) > maximum) {
				maximum = getMaximum(range);
			}

			if(increment == 0) {
				increment = getIncrement(range);
			}
		}

		// Always throws; with no ranges the message reports 0 for every figure.
		throw new AlgorithmException("Invalid key size: must be a multiple of " + increment + " bits between " + minimum + " and " + maximum + ".");
	}
}
