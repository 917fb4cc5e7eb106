package ValviTec;

import java.math.BigInteger;

/**
 * DSA key values (p, q, g and the key value) as loaded from a key file, and its password.
 */
public class DsaKey {
    protected BigInteger p;
    protected BigInteger q;
    protected BigInteger g;
    protected BigInteger keyValue;
    protected String password;

    public void setPassword(String password) {
        this.password = password;
    }
}
