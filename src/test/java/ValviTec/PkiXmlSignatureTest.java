/*
 * Cross-checks XmlSigner against the JDK XML Signature API in both directions. jdkSigned makes an
 * enveloped, inclusively canonicalized SHA-256 signature over DOC with a chosen method and key,
 * optionally carrying the certificate. verifier wraps any document in a fresh XmlSigner ready for
 * verify. The first test validates XmlSigner's own output with the JDK and with its own verify,
 * then verifies JDK-made RSA and HMAC signatures. The second test maps each kind of failure to its
 * error code.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class PkiXmlSignatureTest {
    /**
     * The DOM-mechanism factory, shared by every signing and validation in this class.
     */
    static final XMLSignatureFactory FAC = XMLSignatureFactory.getInstance("DOM");
    // namespaced: inclusive C14N renders the root's declaration on SignedInfo
    static final String DOC = "<a:order xmlns:a=\"urn:a\" id=\"7\"><a:item>pen &amp; ink</a:item>\n  <qty>2</qty></a:order>";

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed both for DOM signing and for finding Signature by its
        // namespace.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    /** The document signed by the JDK: enveloped, inclusive C14N, SHA-256 digest. */
    static String jdkSigned(String method, java.security.Key key, boolean x509Data) throws Exception {
        Document doc = parse(DOC);
        // The empty URI references the whole document, and the enveloped transform leaves the
        // Signature element itself out of the digest.
        Reference ref = FAC.newReference("", FAC.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(FAC.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
        SignedInfo si = FAC.newSignedInfo(FAC.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
                (C14NMethodParameterSpec) null), FAC.newSignatureMethod(method, null), Collections.singletonList(ref));
        KeyInfoFactory kif = FAC.getKeyInfoFactory();
        // Without X509Data the signature carries no key, which verify must report as 611 in
        // failuresGiveTheirCodes.
        KeyInfo ki = x509Data ? kif.newKeyInfo(Collections.singletonList(
                kif.newX509Data(Collections.singletonList(PkiAsn1Test.cert())))) : null;
        // Using the root element as the parent appends the Signature inside it, which is what
        // makes the signature enveloped.
        FAC.newXMLSignature(si, ki).sign(new DOMSignContext(key, doc.getDocumentElement()));
        return XmlCanonicalizer.serialize(doc);
    }

    static XmlSigner verifier(String xml) {
        XmlSigner v = new XmlSigner(null, null);
        v.dataSource = xml;
        return v;
    }

    @Test
    void signsWhatTheJdkValidatesAndValidatesWhatItSigns() throws Exception {
        Certificate2 cert = PkiSmimeTest.signer();
        XmlSigner signer = new XmlSigner(null, null);
        signer.setVerificationCert(cert);
        signer.dataSource = DOC;
        signer.sign();
        Document doc = parse(signer.getResult());
        // The JDK validates with the certificate's public key given directly, independent of any
        // KeyInfo in XmlSigner's output.
        DOMValidateContext vc = new DOMValidateContext(cert.getX509().getPublicKey(),
                doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        assertTrue(FAC.unmarshalXMLSignature(vc).validate(vc));
        verifier(signer.getResult()).verify();

        XmlSigner v = verifier(jdkSigned("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", cert.getSigningKey(), true));
        v.verify();
        // The rsa-sha256 URI is reported by its short name.
        assertEquals("RSA-SHA256", v.getSignatureMethod());
        assertEquals(cert.getSerialNumber(), v.getSignerCert().getSerialNumber());

        // HMAC-SHA1: the key is given as the signature value
        v = verifier(jdkSigned(SignatureMethod.HMAC_SHA1, new SecretKeySpec("secret".getBytes(), "HmacSHA1"), false));
        // For HMAC, setSignatureValue supplies the shared secret, which must be the same bytes the
        // JDK signed with.
        v.setSignatureValue("secret".getBytes());
        v.verify();
    }

    @Test
    void failuresGiveTheirCodes() throws Exception {
        Certificate2 cert = PkiSmimeTest.signer();
        String signed = jdkSigned("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", cert.getSigningKey(), true);
        // Changing signed content gives 605, and a document with no signature at all gives 606.
        assertEquals(605, assertThrows(CrmException2.class, () -> verifier(signed.replace("pen", "pin")).verify()).getErrorCode());
        assertEquals(606, assertThrows(CrmException2.class, () -> verifier(DOC).verify()).getErrorCode());
        // Only the first character of the base64 value is swapped, to A, or to B if it already was
        // A, so the value always changes.
        String badValue = signed.replaceFirst("<SignatureValue>(.)", "<SignatureValue>" + (signed.contains("<SignatureValue>A") ? "B" : "A"));
        assertEquals(604, assertThrows(CrmException2.class, () -> verifier(badValue).verify()).getErrorCode());
        // Without X509Data and with no key set, verify has nothing to check against and gives 611.
        String noKey = jdkSigned("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", cert.getSigningKey(), false);
        assertEquals(611, assertThrows(CrmException2.class, () -> verifier(noKey).verify()).getErrorCode());
        String hmac = jdkSigned(SignatureMethod.HMAC_SHA1, new SecretKeySpec("secret".getBytes(), "HmacSHA1"), false);
        XmlSigner wrongKey = verifier(hmac);
        wrongKey.setSignatureValue("other".getBytes());
        // A wrong HMAC key reports the same 604 as a damaged RSA value.
        assertEquals(604, assertThrows(CrmException2.class, wrongKey::verify).getErrorCode());
        // Swapping the URI also alters the signed SignedInfo, so expecting 602 rather than 604
        // means the unknown method is rejected before the signature value is checked.
        String unknown = signed.replace("xmldsig-more#rsa-sha256", "xmldsig-more#rsa-sha384");
        assertEquals(602, assertThrows(CrmException2.class, () -> verifier(unknown).verify()).getErrorCode());
    }
}
