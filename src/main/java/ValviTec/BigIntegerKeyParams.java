package ValviTec;

import java.math.BigInteger;

class BigIntegerKeyParams extends RsaKeyBase
{
    public BigIntegerKeyParams(final KeyStream stream, final String password) {
        try {
            this.exponent = new BigInteger(1, stream.readBytes());
            this.modulus = new BigInteger(1, stream.readBytes());
        }
        catch (Exception ex) {
            throw new HeaderParseException(280, "Error decoding key: password was incorrect.");
        }
        this.setPassword(password);
    }
}
