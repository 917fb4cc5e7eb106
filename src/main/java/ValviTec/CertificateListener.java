/*
 * Callback with two forms: a fingerprint and a private-key flag per listed certificate, or the
 * encoded certificate with its dates.
 */
package ValviTec;

/**
 * Receives the certificates a CertificateStore lists.
 */
interface CertificateListener {
    void onCertificate(byte[] fingerprint, String subject, String issuer, String serialNumber, boolean hasPrivateKey);

    void onCertificateInfo(byte[] encoded, String subject, String issuer, String serialNumber, int date, int expiration);
}
