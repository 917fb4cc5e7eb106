/*
 * Wraps an X509Certificate with an optional private key and chain. An instance is built from a
 * CertificateEntry, from a bare certificate, or empty and then filled by load from DER. The
 * getters read the wrapped certificate, and toXml builds an XML signature X509Data element from
 * it. Every getter except getSigningKey and getChain needs a certificate and throws
 * NullPointerException on an empty instance.
 */
package ValviTec;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * A certificate to sign or encrypt with: the X.509 certificate, its private key when there is
 * one, and the chain it came with.
 */
public class Certificate2 {
    private X509Certificate cert;
    private PrivateKey key;
    private Certificate2[] chain;

    public Certificate2() {
    }

    /** A certificate without a private key. */
    Certificate2(X509Certificate cert) {
        this.cert = cert;
    }

    /** The certificate selected in a CertificateStore, with its key and chain. */
    public Certificate2(CertificateEntry entry) {
        this.cert = entry.getX509Certificate();
        this.key = entry.getPrivateKey();
        // Each chain element becomes a Certificate2 without a key; an element that is not X.509
        // fails with ClassCastException.
        Certificate[] path = entry.getChain();
        this.chain = new Certificate2[path.length];
        for (int i = 0; i < path.length; i++) {
            this.chain[i] = new Certificate2();
            this.chain[i].cert = (X509Certificate) path[i];
        }
    }

    /** The X.509 certificate; null for an empty Certificate2. */
    X509Certificate getX509() {
        return cert;
    }

    /** Takes the certificate from its DER encoding (without a key). */
    void load(byte[] der) {
        try {
            // Any parse failure, including a result that is not X.509, is wrapped in CrmException2
            // with code 10280.
            cert = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                    .generateCertificate(new java.io.ByteArrayInputStream(der));
        } catch (Exception e) {
            throw new CrmException2(e, 10280, "Unable to parse certificate.");
        }
        // Clearing key and chain keeps them from staying attached to a certificate held earlier.
        key = null;
        chain = null;
    }

    public byte[] getEncoded() {
        try {
            return cert.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new CrmException2(e, 10280, "Unable to encode certificate.");
        }
    }

    public String getIssuer() {
        // getName gives the RFC 2253 string form of the distinguished name.
        return cert.getIssuerX500Principal().getName();
    }

    public String getSubject() {
        return cert.getSubjectX500Principal().getName();
    }

    /** The serial number in hex. */
    public String getSerialNumber() {
        // Lowercase hex without leading zeros, so 255 gives ff.
        return cert.getSerialNumber().toString(16);
    }

    public PrivateKey getSigningKey() {
        return key;
    }

    /** The algorithm of the key, such as RSA or DSA. */
    public String getSigningAlgorithm() {
        // Read from the certificate's public key, so it is known even when there is no private
        // key.
        return cert.getPublicKey().getAlgorithm();
    }

    public Certificate2[] getChain() {
        return chain;
    }

    /** The certificate as a KeyInfo X509Data element, with the Base64 DER certificate. */
    public String toXml(boolean withSubject) {
        StringBuilder xml = new StringBuilder("<X509Data>");
        if (withSubject) {
            // The subject is XML-escaped because a distinguished name may contain characters such
            // as & or <.
            xml.append("<X509SubjectName>").append(StringUtil.escapeXml(getSubject())).append("</X509SubjectName>");
        }
        // The basic Base64 encoder, so the DER bytes are encoded with no line breaks.
        xml.append("<X509Certificate>").append(java.util.Base64.getEncoder().encodeToString(getEncoded()));
        return xml.append("</X509Certificate></X509Data>").toString();
    }
}
