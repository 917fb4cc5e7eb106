/*
 * Names match ignoring case, so "rsa" works; the result is typed Object, and any other name throws
 * CrmException2 109.
 */
package ValviTec;

/**
 * Creates a public-key cipher by name: RSA or ElGamal.
 */
class CipherFactory {
    static Object create(String name) {
        if (name.equalsIgnoreCase("RSA")) {
            return new RsaCipher();
        }
        if (name.equalsIgnoreCase("ElGamal")) {
            return new ElGamalCipher();
        }
        throw new CrmException2(109, "Unsupported algorithm: " + name);
    }
}
