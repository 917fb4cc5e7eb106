/*
 * Collects a check's inputs through setters that store the given references without copying;
 * signature and data start as CommonConstants.EMPTY_BYTES, certificate as null.
 */
package ValviTec;

/**
 * What a signature check with the public key of a certificate is given: the certificate, the
 * signature and the signed data.
 */
class CertificateSignatureCheck {
    Certificate2 certificate;
    byte[] signature = CommonConstants.EMPTY_BYTES;
    byte[] data = CommonConstants.EMPTY_BYTES;

    void setCertificate(Certificate2 certificate) {
        this.certificate = certificate;
    }

    void setSignature(byte[] signature) {
        this.signature = signature;
    }

    void setData(byte[] data) {
        this.data = data;
    }
}
