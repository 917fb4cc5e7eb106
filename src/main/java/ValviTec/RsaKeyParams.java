/*
 * Plain public fields with no checks; each stays null until assigned.
 */
package ValviTec;

/**
 * Decoded RSA key fields as unsigned big-endian bytes.
 */
class RsaKeyParams {
    public byte[] modulus;
    public byte[] publicExponent;
    public byte[] privateExponent;
    public byte[] prime1;
    public byte[] exponent2;
    public byte[] coefficient;
}
