/*
 * Holds RSA key numbers and the key's password; only the modulus, public exponent and private
 * exponent are used by toPrivateKey or by RsaCipher.
 */
package ValviTec;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateKeySpec;

/**
 * RSA key values as loaded from a key file, and the password that goes with the key.
 */
public class RsaKey {
    protected BigInteger modulus;
    protected BigInteger publicExponent;
    protected BigInteger privateExponent;
    protected BigInteger primeP;
    protected BigInteger primeQ;
    protected BigInteger coefficient;
    protected BigInteger exponent2;
    protected String password;

    public void setPassword(String password) {
        this.password = password;
    }

    /** The JDK private key; without a modulus it is the product of the primes. */
    PrivateKey toPrivateKey() throws Exception {
        // For example, p = 61 and q = 53 give n = 3233; with no modulus and no primeP this throws
        // NullPointerException.
        BigInteger n = modulus != null ? modulus : primeP.multiply(primeQ);
        return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(n, privateExponent));
    }
}
