package ValviTec;

/**
 * DSA signature check with the public key of a certificate; the signature is r and s side by side,
 * as XML signatures hold it. Hash algorithm 0 is SHA-1.
 */
class DsaVerifier {
    private String hash = "SHA1";
    private Certificate2 certificate;
    private byte[] signature = CommonConstants.EMPTY_BYTES;
    private byte[] data = CommonConstants.EMPTY_BYTES;

    DsaVerifier(Object listener, Object context) {
    }

    void setHashAlgorithm(int id) {
        hash = id == 0 ? "SHA1" : id == 2 ? "SHA256" : null;
        if (hash == null) {
            throw new CrmException2(602, "Unsupported hash algorithm " + id + ".");
        }
    }

    void setCertificate(Certificate2 certificate) {
        this.certificate = certificate;
    }

    void setSignature(byte[] signature) {
        this.signature = signature;
    }

    void setData(byte[] data) {
        this.data = data;
    }

    boolean verify() {
        return PublicKeyCipher.verify(hash + "withDSAinP1363Format", certificate, data, signature);
    }
}
