/*
 * feed buffers the whole message. finish parses it as EnvelopedData and searches the recipient set
 * for a key-transport entry whose serial number matches the certificate or its rollover. It
 * unwraps the content key with that certificate's private key and uses the key to decrypt the
 * content. The plain bytes go to the listener and are also kept as text for getResult, and
 * setRolloverCertificate only takes effect if called before finish.
 */
package ValviTec;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Collects a CMS EnvelopedData body and, when finished, decrypts it with the private key of the
 * certificate (or the rollover certificate) that one of its key-transport recipients names, and
 * hands the content to feedData. Without a certificate, the PKCS#12 file recipientCertFile is
 * opened with recipientCertName as its password.
 */
class DecryptionProcessor {
    private final StreamListener listener;
    private Certificate2 certificate;
    private Certificate2 rollover = null;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    /**
     * Stays empty until finish succeeds; after that it holds each byte of the plain content as one
     * ISO-8859-1 character.
     */
    private String result = "";

    DecryptionProcessor(Object provider, StreamListener listener, Certificate2 certificate, String recipientCertName,
            String recipientCertFile) {
        this.listener = listener;
        this.certificate = certificate;
        // A certificate passed in takes precedence; the file is used only when none is passed and
        // the path is not empty.
        if (certificate == null && recipientCertFile != null && !recipientCertFile.isEmpty()) {
            this.certificate = new Certificate2(new CertificateEntry(CertificateEntry.PKCS12_FILE, recipientCertFile,
                    recipientCertName, recipientCertName));
        }
    }

    void setRolloverCertificate(Certificate2 rollover) {
        this.rollover = rollover;
    }

    void feed(byte[] content, int offset, int count) {
        body.write(content, offset, count);
    }

    String getResult() {
        return result;
    }

    void finish() {
        // Either certificate is enough, since contentKey tries both.
        if (certificate == null && rollover == null) {
            throw new CrmException2(771, "A certificate is required to decrypt the message.");
        }
        ContentInfo ci = SignatureVerifier.contentInfo(body.toByteArray(), "1.2.840.113549.1.7.3");
        // EnvelopedData ::= SEQUENCE { version, originatorInfo [0] OPTIONAL, recipientInfos SET,
        //   encryptedContentInfo, unprotectedAttrs [1] OPTIONAL }
        DerStream ed = new DerStream(ci.content.value.encode()).openNested();
        new AbstractSequenceItem().readHeader(ed);
        ed.readElement();
        // 0xa0 is the [0] tag of originatorInfo, which is skipped when present so that the next
        // element is the recipient set.
        if (ed.peekTag() == 0xa0) {
            ed.readElement();
        }
        DerStream recipients = ed.openNested();
        new AbstractSequenceItem().readHeader(recipients);
        byte[] key = null;
        // Stops at the first recipient that yields a key; if none does, error 771 follows.
        while (key == null && !recipients.atEnd()) {
            key = contentKey(recipients);
        }
        if (key == null) {
            throw new CrmException2(771, "The message is not encrypted for the decryption certificate.");
        }
        // The remaining recipients are read past so the set is used up before it is closed and
        // EncryptedContentInfo is read.
        while (!recipients.atEnd()) {
            recipients.readElement();
        }
        recipients.closeNested();
        // EncryptedContentInfo ::= SEQUENCE { contentType, contentEncryptionAlgorithm,
        //   encryptedContent [0] IMPLICIT OCTET STRING }
        DerStream eci = ed.openNested();
        new AbstractSequenceItem().readHeader(eci);
        eci.readElement();
        PaddedBlockFilter algorithm = new PaddedBlockFilter();
        algorithm.decode(eci);
        ContentValue encrypted = new ContentValue();
        // encryptedContent is [0] IMPLICIT, so the tag is taken from the stream instead of the
        // OCTET STRING tag.
        encrypted.tag = eci.peekTag();
        encrypted.decode(eci);
        byte[] plain = decryptContent(algorithm, key, encrypted.value);
        // ISO-8859-1 maps each byte to one character, so the text keeps every byte of the content.
        result = new String(plain, StandardCharsets.ISO_8859_1);
        listener.feedData(plain, 0, plain.length);
    }

    /** The content key from the next recipient, or null when it is not for our certificate. */
    private byte[] contentKey(DerStream recipients) {
        // KeyTransRecipientInfo ::= SEQUENCE { version, rid IssuerAndSerialNumber,
        //   keyEncryptionAlgorithm, encryptedKey OCTET STRING }
        if (recipients.peekTag() != 0x30) {
            // 0x30 is the SEQUENCE tag of KeyTransRecipientInfo; any other kind of recipient is
            // skipped and yields no key.
            recipients.readElement();
            return null;
        }
        DerStream ri = recipients.openNested();
        new AbstractSequenceItem().readHeader(ri);
        ri.readElement();
        IssuerAndSerial rid = new IssuerAndSerial();
        rid.decode(ri);
        PaddedBlockFilter algorithm = new PaddedBlockFilter();
        algorithm.decode(ri);
        ContentValue encryptedKey = new ContentValue();
        encryptedKey.decode(ri);
        ri.closeNested();
        // The main certificate is tried before the rollover. Each needs a private key and a serial
        // text equal to the recipient's serial written in base 16.
        for (Certificate2 cert : new Certificate2[] {certificate, rollover}) {
            if (cert != null && cert.getSigningKey() != null
                    && cert.getSerialNumber().equals(rid.serial.value.toString(16))) {
                return unwrap(algorithm.headerCoder.oid, cert.getSigningKey(), encryptedKey.value);
            }
        }
        return null;
    }

    private static byte[] unwrap(String oid, PrivateKey key, byte[] encryptedKey) {
        try {
            // The key-encryption algorithm picks the padding: this identifier selects OAEP with
            // SHA-1, and any other falls back to PKCS#1 v1.5.
            Cipher rsa = Cipher.getInstance(oid.equals("1.2.840.113549.1.1.7")
                    ? "RSA/ECB/OAEPWithSHA-1AndMGF1Padding" : "RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, key);
            return rsa.doFinal(encryptedKey);
        } catch (Exception e) {
            throw new CrmException2(e, 771, "Unable to decrypt the content key: " + CrmException2.messageOf(e));
        }
    }

    private static byte[] decryptContent(PaddedBlockFilter algorithm, byte[] key, byte[] data) {
        String oid = algorithm.headerCoder.oid;
        String name;
        // Three identifiers are treated as AES and one as DESede, always in CBC mode with PKCS#5
        // padding; the key length comes from the unwrapped key.
        if (oid.equals("2.16.840.1.101.3.4.1.2") || oid.equals("2.16.840.1.101.3.4.1.22")
                || oid.equals("2.16.840.1.101.3.4.1.42")) {
            name = "AES";
        } else if (oid.equals("1.2.840.113549.3.7")) {
            name = "DESede";
        } else {
            throw new CrmException2(771, "Unsupported content encryption algorithm " + oid + ".");
        }
        try {
            ContentValue iv = new ContentValue();
            // The algorithm's parameters are an OCTET STRING holding the IV, parsed out of
            // bodyCoder's encoding.
            iv.parse(algorithm.bodyCoder.encode());
            Cipher cipher = Cipher.getInstance(name + "/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, name), new IvParameterSpec(iv.value));
            return cipher.doFinal(data);
        } catch (CrmException2 e) {
            // A CrmException2 is rethrown as it is, so it is not wrapped a second time under
            // another message.
            throw e;
        } catch (Exception e) {
            throw new CrmException2(e, 771, "Unable to decrypt the content: " + CrmException2.messageOf(e));
        }
    }
}
