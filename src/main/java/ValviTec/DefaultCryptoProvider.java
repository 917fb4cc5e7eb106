/*
 * Maps algorithm names to the objects that implement them. createDigest hands out the RSA or DSA
 * signer, and createMac gives a HashAlgorithm bound to jcaProvider. createCipher and
 * createSignature give a RandomSource looked up by name, and createKeyAgreement gives a
 * SymmetricCipher. Every lookup failure becomes an AlgorithmException, so callers catch one
 * exception type whatever went wrong underneath.
 */
package ValviTec;

/**
 * The built-in provider: JDK-backed hashes, the "RNG" generator, the RSA and DSA signers and the
 * symmetric ciphers by name.
 */
class DefaultCryptoProvider extends CryptoProvider2 {
    @Override
    public String getProviderName() {
        return "Default";
    }

    /** The JCA provider hashes come from; null for the JDK's default. */
    java.security.Provider jcaProvider() {
        return null;
    }

    @Override
    public ConnectorBase createDigest(String name) throws AlgorithmException {
        // Names match without regard to case, so "rsa" and "Rsa" both give an RsaSigner; any name
        // other than RSA or DSA throws.
        if (name.equalsIgnoreCase("RSA")) {
            return new RsaSigner();
        } else if (name.equalsIgnoreCase("DSA")) {
            return new DsaSigner();
        }
        throw new AlgorithmException("Algorithm \"" + name + "\" is not supported.");
    }

    @Override
    public HashAlgorithm createMac(String name) throws AlgorithmException {
        // Every name is passed through, and HashAlgorithm decides whether it is known; the null
        // provider means the JDK's default providers.
        return new HashAlgorithm(name, jcaProvider());
    }

    @Override
    public RandomSource createCipher(String name) throws AlgorithmException {
        // Shares the lookup with createSignature, so both methods give the same kind of object for
        // the same name.
        return createSignature(name);
    }

    @Override
    public RandomSource createSignature(String name) throws AlgorithmException {
        try {
            return RandomSource.getInstance(name);
        } catch (ProcessingException e) {
            // Only the message is kept; the ProcessingException's type and stack trace are
            // dropped.
            throw new AlgorithmException(e.getMessage());
        }
    }

    @Override
    public SymmetricCipher createKeyAgreement(String name) throws AlgorithmException {
        try {
            return new SymmetricCipher(name);
        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException from the constructor is reported as an unsupported
            // name, whatever its own message said.
            throw new AlgorithmException("Symmetric algorithm \"" + name + "\" is not supported.");
        }
    }
}
