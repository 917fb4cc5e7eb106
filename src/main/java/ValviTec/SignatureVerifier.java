/*
 * Buffers the whole body through feed. finish then separates the signed content from the
 * signature, decodes the SignedData, checks each SignerInfo in order, and passes the content to
 * the stream listener only after all of them pass. The signer getters describe the last signer
 * verified, while getSignatures collects the details of every one. Certificate lookup reads the
 * certificate list and the strict flag when finish runs, so both setters must be called before it.
 */
package ValviTec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;

/**
 * Collects signed content, multipart/signed or a CMS SignedData body, and when finished verifies
 * every signer: the message digest in its signed attributes and its signature, with a certificate
 * from the message or from the certificate list. The signed content then goes to feedVerifyData.
 * With strict verification the signer certificate must be in the certificate list.
 */
class SignatureVerifier {
    private final StreamListener listener;
    private Vector certificateList;
    private final String headers;
    /**
     * Grows with each feed call; nothing is parsed until finish.
     */
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private boolean strictVerify = false;

    private String signerDetails = "";
    private String signerName = "";
    private final Vector signatures = new Vector();
    /**
     * Empty until a signer passes, then the content digest of the last verified signer.
     */
    private byte[] hashValue = new byte[0];
    private Certificate2 signerCertificate = null;

    SignatureVerifier(Object provider, StreamListener listener, Vector certificateList, String headers) {
        this.listener = listener;
        this.certificateList = certificateList;
        this.headers = headers;
    }

    void setCertificateList(Vector certificateList) {
        this.certificateList = certificateList;
    }

    void setStrictVerify(boolean strictVerify) {
        this.strictVerify = strictVerify;
    }

    void feed(byte[] content, int offset, int count) {
        body.write(content, offset, count);
    }

    String getSignerDetails() {
        return signerDetails;
    }

    Vector getSignatures() {
        return signatures;
    }

    byte[] getHashValue() {
        return hashValue;
    }

    String getSignerName() {
        return signerName;
    }

    Certificate2 getSignerCertificate() {
        return signerCertificate;
    }

    /** DER from a body that is DER already or Base64. */
    static byte[] der(byte[] body) {
        // A first byte of 0x30 (a DER SEQUENCE tag) is taken as DER and returned unchanged;
        // anything else, including an empty body, goes to the Base64 decoder.
        if (body.length > 0 && body[0] == 0x30) {
            return body;
        }
        return new Base64Decoder().decode(body, 0, body.length);
    }

    /** The ContentInfo of a body, which must be of the given content type. */
    static ContentInfo contentInfo(byte[] body, String contentType) {
        ContentInfo ci = new ContentInfo();
        try {
            // Parse errors of any kind become code 770, so callers see one error type for
            // malformed input.
            ci.parse(der(body));
        } catch (RuntimeException e) {
            throw new CrmException2(e, 770, "Invalid PKCS#7 data: " + CrmException2.messageOf(e));
        }
        // The content type is compared exactly, as dotted OID text.
        if (!ci.contentType.oid.equals(contentType)) {
            throw new CrmException2(770, "Unexpected PKCS#7 content type " + ci.contentType.oid + ".");
        }
        return ci;
    }

    void finish() {
        byte[] data = body.toByteArray();
        byte[] content;
        byte[] signature;
        // Headers are matched in lower case, so Multipart/Signed also takes the two-part path.
        String lower = headers.toLowerCase();
        if (lower.contains("multipart/signed")) {
            byte[][] parts = multipart(data, boundary(headers));
            // The first part is kept byte for byte, because the signature covers it; the second
            // part may be Base64 or DER.
            content = parts[0];
            signature = der(parts[1]);
        } else {
            // Without multipart, the whole body is the SignedData, and the content must be inside
            // it.
            content = null;
            signature = data;
        }
        ContentInfo ci = contentInfo(signature, "1.2.840.113549.1.7.2");
        CompositeMessage sd = new CompositeMessage();
        // Re-encodes the ContentInfo's inner value and decodes it as the SignedData structure.
        sd.decode(new DerStream(ci.content.value.encode()));
        if (content == null) {
            // A SignedData with no embedded content and no multipart part leaves nothing to
            // verify, so it is rejected.
            if (!sd.flagsField.content.isPresent()) {
                throw new CrmException2(770, "The signed data holds no content.");
            }
            ContentValue eContent = new ContentValue();
            byte[] encoded = sd.flagsField.content.value.encode();
            // a streamed signer writes the eContent as a constructed OCTET STRING
            eContent.tag = new DerStream(encoded).peekTag();
            eContent.parse(encoded);
            content = eContent.value;
        }
        // The first failing signer throws, so the listener never gets content from a partly
        // verified message; with no signers the loop does nothing and the content is passed on.
        for (int i = 0; i < sd.trailerField.items.size(); i++) {
            verify((SignerInfo) sd.trailerField.items.get(i), sd, content);
        }
        listener.feedVerifyData(content, 0, content.length);
    }

    /**
     * Digests the content with the signer's algorithm. If signed attributes exist, it compares
     * that digest with the one they carry and verifies over the attributes; otherwise it verifies
     * over the content. The certificate's public key is used. Only on success are the signer
     * fields updated.
     */
    private void verify(SignerInfo si, CompositeMessage sd, byte[] content) {
        X509Certificate cert = certificate(si, sd);
        String digestName = digestName(si.digestAlgorithm.headerCoder.oid);
        try {
            // Every signer digests the same content, each with its own algorithm.
            byte[] digest = MessageDigest.getInstance(digestName).digest(content);
            byte[] signed = content;
            if (si.signedAttributes.isPresent()) {
                byte[] attrDigest = null;
                // If the digest attribute appears more than once, the last one wins; if it is
                // absent, attrDigest stays null and the comparison below fails.
                for (Object o : si.signedAttributes.items) {
                    Attribute a = (Attribute) o;
                    if (a.attrType.oid.equals("1.2.840.113549.1.9.4")) {
                        ContentValue v = new ContentValue();
                        // Only the attribute's first value is read, re-encoded and parsed as an
                        // OCTET STRING.
                        v.parse(((AbstractSequenceItem) a.attrValues.items.get(0)).encode());
                        attrDigest = v.value;
                    }
                }
                if (!Arrays.equals(digest, attrDigest)) {
                    throw new CrmException2(771, "The message digest does not match the signed content.");
                }
                signed = si.signedAttributes.encode();
                // The signature covers the attributes encoded as a SET, so the implicit [0] tag in
                // the first byte is replaced with 0x31, the SET tag, before verifying.
                signed[0] = 0x31;
            }
            String keyAlg = cert.getPublicKey().getAlgorithm();
            // Builds the JDK name from the digest and key algorithm: SHA-256 with an RSA key gives
            // SHA256withRSA, and SHA-1 with an EC key gives SHA1withECDSA.
            Signature s = Signature.getInstance(digestName.replace("-", "") + "with" + (keyAlg.equals("EC") ? "ECDSA" : keyAlg));
            s.initVerify(cert.getPublicKey());
            s.update(signed);
            if (!s.verify(si.signature.value)) {
                throw new CrmException2(771, "The signature is not valid.");
            }
            hashValue = digest;
        } catch (CrmException2 e) {
            throw e;
        } catch (Exception e) {
            throw new CrmException2(e, 771, "Unable to verify the signature: " + CrmException2.messageOf(e));
        }
        // Reached only after both checks pass, so these fields always describe a verified signer.
        signerCertificate = new Certificate2(cert);
        signerName = signerCertificate.getSubject();
        signerDetails = "Issuer=" + signerCertificate.getIssuer() + "; SerialNumber=" + signerCertificate.getSerialNumber()
                + "; Subject=" + signerName;
        // One entry per verified signer; the vector is never cleared, so entries also accumulate
        // across finish calls.
        signatures.add(signerDetails);
    }

    /** The signer's certificate: from the message, or from the certificate list (always, with strict verification). */
    private X509Certificate certificate(SignerInfo si, CompositeMessage sd) {
        // Matching uses only the serial as hex text, not the issuer; the first certificate found
        // with that serial is used.
        String serial = si.issuerAndSerial.serial.value.toString(16);
        // The list is searched first, in order, and entries that are not Certificate2 are skipped.
        if (certificateList != null) {
            for (Object o : certificateList) {
                if (o instanceof Certificate2 && ((Certificate2) o).getSerialNumber().equals(serial)) {
                    return x509(((Certificate2) o).getEncoded());
                }
            }
        }
        // With strict verification the message's own certificates are ignored, so only a listed
        // certificate can succeed.
        if (!strictVerify && sd.extensionsField.isPresent()) {
            for (Object o : sd.extensionsField.items) {
                AbstractSequenceItem value = ((CertificateChoice) o).value;
                // Only certificate choices whose value is a TlsPacket are considered.
                if (value instanceof TlsPacket
                        && ((TlsPacket) value).headerSerializer.serial.value.toString(16).equals(serial)) {
                    return x509(value.encode());
                }
            }
        }
        throw new CrmException2(771, "The signer certificate (serial " + serial + ") was not found.");
    }

    private static X509Certificate x509(byte[] der) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            throw new CrmException2(e, 10280, "Unable to parse certificate.");
        }
    }

    /**
     * A digest OID outside these six ends verification with code 220.
     */
    private static String digestName(String oid) {
        switch (oid) {
            case "1.2.840.113549.2.5": return "MD5";
            case "1.3.14.3.2.26": return "SHA-1";
            case "2.16.840.1.101.3.4.2.4": return "SHA-224";
            case "2.16.840.1.101.3.4.2.1": return "SHA-256";
            case "2.16.840.1.101.3.4.2.2": return "SHA-384";
            case "2.16.840.1.101.3.4.2.3": return "SHA-512";
            default: throw new CrmException2(220, "Unable to compute message digest.");
        }
    }

    /**
     * Takes the first boundary= in the headers, in any case. A quoted value runs to the next
     * quote; a bare one stops at a semicolon or whitespace. Both boundary="abc"; x and
     * boundary=abc; x give abc.
     */
    private static String boundary(String headers) {
        int i = headers.toLowerCase().indexOf("boundary=");
        if (i < 0) {
            throw new CrmException2(770, "The multipart/signed headers have no boundary.");
        }
        // 9 is the length of boundary=.
        String b = headers.substring(i + 9).trim();
        if (b.startsWith("\"")) {
            return b.substring(1, b.indexOf('"', 1));
        }
        int end = 0;
        while (end < b.length() && b.charAt(end) != ';' && !Character.isWhitespace(b.charAt(end))) {
            end++;
        }
        return b.substring(0, end);
    }

    /** The signed entity (first part) and the body of the signature part of a multipart/signed body. */
    private static byte[][] multipart(byte[] data, String boundary) {
        // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets and the
        // copies below cut the raw bytes exactly.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        // The first delimiter is at the very start or after a CRLF; the +2 skips that CRLF.
        int first = text.startsWith(delimiter) ? 0 : text.indexOf("\r\n" + delimiter) + 2;
        if (first < 0 || text.indexOf(delimiter, first) < 0) {
            throw new CrmException2(770, "Invalid multipart/signed body.");
        }
        int start = text.indexOf("\r\n", first) + 2;
        // The CRLF before the next delimiter belongs to the delimiter, so it is left out of the
        // signed content.
        int second = text.indexOf("\r\n" + delimiter, start);
        int sigStart = text.indexOf("\r\n", second + 2) + 2;
        int sigEnd = text.indexOf("\r\n" + delimiter, sigStart);
        if (second < 0 || sigEnd < 0) {
            throw new CrmException2(770, "Invalid multipart/signed body.");
        }
        // The signature part's headers end at the first blank line. For --b CRLF A CRLF --b CRLF
        // H: v CRLF CRLF SIG CRLF --b--, start is 5 and second is 6, giving content A; sigStart is
        // 13, sigBody 17 and sigEnd 24, giving the bytes SIG.
        int sigBody = text.indexOf("\r\n\r\n", sigStart);
        if (sigBody < 0 || sigBody > sigEnd) {
            throw new CrmException2(770, "Invalid multipart/signed body.");
        }
        return new byte[][] {Arrays.copyOfRange(data, start, second), Arrays.copyOfRange(data, sigBody + 4, sigEnd)};
    }
}
