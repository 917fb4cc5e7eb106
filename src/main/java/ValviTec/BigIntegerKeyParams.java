/*
 * Reads two KeyReader blocks as an RSA key's non-negative public exponent, then modulus, and
 * stores the password afterwards.
 */
package ValviTec;

import java.math.BigInteger;

class BigIntegerKeyParams extends RsaKey
{
    public BigIntegerKeyParams(final KeyReader stream, final String password) {
        try {
            this.publicExponent = new BigInteger(1, stream.readBlock());
            this.modulus = new BigInteger(1, stream.readBlock());
        }
        catch (Exception ex) {
            // Any read failure becomes error 280 and skips setPassword.
            throw new CrmException2(280, "Error decoding key: password was incorrect.");
        }
        this.setPassword(password);
    }
}
