/*
 * Checks S/MIME signing and receiving end to end. signedMessage writes the outer multipart/signed
 * headers itself and then drains a SmimeSignStream fed with PART, so the stream supplies only the
 * body parts. The first test parses the detached signature back and verifies it by hand and, where
 * the openssl binary exists, with openssl as well. receive splits a stored openssl-made mail at
 * its first blank line and hands headers and body to SmimeMessageFilter with the signer's key set.
 * The remaining tests check the unwrapped text, the signer details and the coded errors for
 * tampered, unexpected or missing protection.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PkiSmimeTest {
    @TempDir
    Path dir;

    /**
     * The MIME part that gets signed, headers included; its exact bytes are what the digest and
     * openssl's -out output are compared against, so the CRLF line ends matter.
     */
    static final byte[] PART = "Content-Type: text/plain\r\n\r\nhello\r\n".getBytes();

    static Certificate2 signer() {
        // Key and certificate come from the keys.p12 test store; PkiXmlEncryptionTest and
        // PkiXmlSignatureTest reuse this method too.
        return new Certificate2(new CertificateEntry(2, "src/test/resources/pki/keys.p12", "test", "test"));
    }

    static byte[] signedMessage(boolean signedAttributes) throws Exception {
        // The flags are passed by position; callers vary only signedAttributes, which switches
        // between a signature with and without signed attributes, and every other argument stays
        // fixed.
        SmimeSignStream stream = new SmimeSignStream(new ContentSource(new ByteArrayInputStream(PART), "sha-256"),
                "BOUNDARY", true, signedAttributes, true, true, 4, signer(), null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream writes only the body, so the outer headers go first; their boundary must
        // match the "BOUNDARY" given to the stream, and micalg must match the sha-256 named for
        // ContentSource.
        out.write(("MIME-Version: 1.0\r\nContent-Type: multipart/signed; protocol=\"application/pkcs7-signature\";"
                + " micalg=sha-256; boundary=\"BOUNDARY\"\r\n\r\n").getBytes());
        stream.transferTo(out);
        return out.toByteArray();
    }

    @Test
    void signsDetachedMultipartThatVerifies() throws Exception {
        String mail = new String(signedMessage(true), "ISO-8859-1");
        // The signed part must appear byte for byte between two delimiters, since any change to it
        // would break the digest.
        assertTrue(mail.contains("--BOUNDARY\r\n" + new String(PART) + "\r\n--BOUNDARY\r\n"));
        assertTrue(mail.endsWith("--BOUNDARY--\r\n"));
        // The base64 signature runs from just after its blank line to the closing delimiter; 10 is
        // the length of "base64\r\n\r\n".
        String b64 = mail.substring(mail.indexOf("base64\r\n\r\n") + 10, mail.lastIndexOf("\r\n--BOUNDARY--"));
        ContentInfo ci = new ContentInfo();
        CompositeMessage sd = new CompositeMessage();
        // The CompositeMessage is placed in the ContentInfo before parsing, so the parse fills it
        // and its fields can be read afterwards.
        ci.content.value = sd;
        ci.parse(Base64.getMimeDecoder().decode(b64));
        assertFalse(sd.flagsField.content.isPresent());
        SignerInfo si = (SignerInfo) sd.trailerField.items.get(0);
        // The third signed attribute must be messageDigest (OID 1.2.840.113549.1.9.4), and its
        // value is compared in encoded form against a ContentValue wrapping the SHA-256 of PART.
        Attribute digest = (Attribute) si.signedAttributes.items.get(2);
        assertEquals("1.2.840.113549.1.9.4", digest.attrType.oid);
        byte[] expected = MessageDigest.getInstance("SHA-256").digest(PART);
        assertArrayEquals(new ContentValue() {{ value = expected; }}.encode(),
                ((AbstractSequenceItem) digest.attrValues.items.get(0)).encode());
        byte[] signedAttrs = si.signedAttributes.encode();
        // The signature covers the signed attributes encoded as a SET, tag 0x31, while in the
        // message they carry an implicit [0] tag, so the first byte is replaced before verifying.
        signedAttrs[0] = 0x31;
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(PkiAsn1Test.cert().getPublicKey());
        verifier.update(signedAttrs);
        assertTrue(verifier.verify(si.signature.value));

        // openssl, where it is installed, verifies it too, with and without signed attributes
        if (new File("/usr/bin/openssl").canExecute()) {
            for (boolean attrs : new boolean[] {true, false}) {
                Path eml = dir.resolve("m.eml");
                Files.write(eml, signedMessage(attrs));
                Process p = new ProcessBuilder("/usr/bin/openssl", "smime", "-verify", "-in", eml.toString(),
                        "-CAfile", "src/test/resources/pki/cert.pem", "-out", dir.resolve("out").toString())
                        .redirectErrorStream(true).start();
                // A non-zero exit fails the test with openssl's combined output as the message;
                // -out receives the verified content, which must equal PART.
                assertEquals(0, p.waitFor(), new String(p.getInputStream().readAllBytes()));
                assertArrayEquals(PART, Files.readAllBytes(dir.resolve("out")));
            }
        }
    }

    /** Runs an openssl-made message, split into its headers and body, through the receive filter. */
    static SmimeMessageFilter receive(String file, ByteArrayOutputStream out, boolean expectEncryption,
            boolean expectSignature) throws Exception {
        String mail = new String(PkiBerCodecTest.data(file), "ISO-8859-1");
        int split = mail.indexOf("\r\n\r\n");
        // The last two arguments say whether encryption and a signature are required; the others
        // stay fixed across all tests.
        SmimeMessageFilter filter = new SmimeMessageFilter(null, null, out, true, expectEncryption, expectSignature);
        // The certificate with its private key is set before process so that encrypted samples can
        // be opened.
        filter.setCertificate(signer());
        // Headers and body are split at the first CRLF CRLF, and the 4 skips that blank line.
        filter.process(mail.substring(0, split),
                new ByteArrayInputStream(mail.substring(split + 4).getBytes("ISO-8859-1")));
        return filter;
    }

    @Test
    void unwrapsWhatOpensslSignsEncryptsAndCompresses() throws Exception {
        for (String file : new String[] {"ms-signed.eml", "ms-enc.eml", "ms-comp.eml", "ms-signed-enc.eml", "ms-signed-opaque.eml"}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The file name decides what is required: "enc" demands encryption and "signed" a
            // signature, so ms-comp.eml requires neither.
            SmimeMessageFilter filter = receive(file, out, file.contains("enc"), file.contains("signed"));
            assertEquals("hello\r\n", out.toString("ISO-8859-1"), file);
            if (file.contains("signed")) {
                assertEquals("CN=pki test,O=Test,C=DE", filter.getSignerName());
                assertEquals(1, filter.getSignatures().size());
            }
        }
    }

    @Test
    void tamperedOrMissingProtectionIsRefused() throws Exception {
        String mail = new String(PkiBerCodecTest.data("ms-signed.eml"), "ISO-8859-1").replace("hello", "hallo");
        int split = mail.indexOf("\r\n\r\n");
        SmimeMessageFilter filter = new SmimeMessageFilter(null, null, new ByteArrayOutputStream(), true, false, true);
        // Changing "hello" after signing must make verification fail with code 771.
        assertEquals(771, assertThrows(CrmException2.class, () -> filter.process(mail.substring(0, split),
                new ByteArrayInputStream(mail.substring(split + 4).getBytes("ISO-8859-1")))).getErrorCode());
        // Requiring encryption of a message that is only compressed, or a signature of one that is
        // only encrypted, gives 773.
        assertEquals(773, assertThrows(CrmException2.class,
                () -> receive("ms-comp.eml", new ByteArrayOutputStream(), true, false)).getErrorCode());
        assertEquals(773, assertThrows(CrmException2.class,
                () -> receive("ms-enc.eml", new ByteArrayOutputStream(), false, true)).getErrorCode());
    }

    @Test
    void unknownDigestAndUnreadableCertificateGiveCodedErrors() {
        // 0 is not a digest selector that hashAlgorithmOid accepts, so it throws with 194.
        assertEquals(194, assertThrows(CrmException2.class, () -> SmimeSignStream.hashAlgorithmOid(0)).getErrorCode());
        // The stub's five-byte encoding cannot be read as a certificate, so issuerName must fail
        // with 10280 even though getIssuer and getSerialNumber return values.
        assertEquals(10280, assertThrows(CrmException2.class, () -> SmimeSignStream.issuerName(new Certificate2() {
            @Override
            public byte[] getEncoded() {
                return new byte[] {0x30, 3, 2, 1, 0};
            }

            @Override
            public String getIssuer() {
                return "x";
            }

            @Override
            public String getSerialNumber() {
                return "1";
            }
        })).getErrorCode());
    }
}
