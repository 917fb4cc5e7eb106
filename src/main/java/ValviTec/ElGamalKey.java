package ValviTec;

import java.math.BigInteger;

/**
 * ElGamal key: prime p, generator g, public value y = g^x mod p, and the secret x when known.
 */
public class ElGamalKey {
    BigInteger p;
    BigInteger g;
    BigInteger y;
    BigInteger x;

    public ElGamalKey(BigInteger p, BigInteger g, BigInteger y, BigInteger x) {
        this.p = p;
        this.g = g;
        this.y = y;
        this.x = x;
    }
}
