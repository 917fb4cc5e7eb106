package ValviTec;

/**
 * DSA signature check with the public key of a certificate; the signature is r and s side by side,
 * as XML signatures hold it. Hash algorithm 0 is SHA-1.
 */
class DsaVerifier extends CertificateSignatureCheck {
    private String hash = "SHA1";

    DsaVerifier(Object listener, Object context) {
    }

    void setHashAlgorithm(int id) {
        hash = id == 0 ? "SHA1" : id == 2 ? "SHA256" : null;
        if (hash == null) {
            throw new CrmException2(602, "Unsupported hash algorithm " + id + ".");
        }
    }

    boolean verify() {
        return PublicKeyCipher.verify(hash + "withDSAinP1363Format", certificate, data, signature);
    }
}
