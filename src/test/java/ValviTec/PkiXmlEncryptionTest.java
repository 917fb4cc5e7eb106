/*
 * Checks that EncryptedDataWriter replaces an element, or only its content, with XML Encryption
 * data that plain JCE calls decrypt again. encrypt runs the writer over DOC for one named element.
 * decrypt parses the result, unwraps the triple-DES key with the signer's RSA key when no key is
 * given, and undoes CBC and padding by hand. The last test checks the error codes for a missing
 * element and for having neither key nor certificate.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class PkiXmlEncryptionTest {
    static final String DOC = "<doc><secret a=\"1\">42</secret><x/></doc>";

    static String encrypt(int type, ByteBuffer2 key, Certificate2 cert, String names) {
        EncryptedDataWriter writer = new EncryptedDataWriter();
        writer.dataSource = DOC;
        Vector elements = new Vector();
        elements.add(new ElementSpec(names, "ed1", "", type));
        // An empty ByteBuffer2 key together with a certificate yields a generated key carried in
        // an EncryptedKey, while a filled key without a certificate is used as is.
        writer.generate(new TripleDesSpec(null, new Object()), elements, key, cert, new IntArray(), new IntArray());
        return writer.getResult();
    }

    /** Decrypts the EncryptedData of an XML Encryption document as any reader would: key, IV, CBC, padding. */
    static String decrypt(String xml, byte[] key) throws Exception {
        Element data = (Element) XmlCanonicalizer.parse(xml).getElementsByTagNameNS(EncryptedDataDocument.XENC, "EncryptedData").item(0);
        if (key == null) {
            Element encryptedKey = (Element) data.getElementsByTagNameNS(EncryptedDataDocument.XENC, "EncryptedKey").item(0);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, PkiSmimeTest.signer().getSigningKey());
            key = rsa.doFinal(Base64.getDecoder().decode(
                    encryptedKey.getElementsByTagNameNS(EncryptedDataDocument.XENC, "CipherValue").item(0).getTextContent()));
        }
        org.w3c.dom.NodeList values = data.getElementsByTagNameNS(EncryptedDataDocument.XENC, "CipherValue");
        // The last CipherValue holds the data, because with an EncryptedKey present the first one
        // holds the wrapped key; its first 8 bytes are the IV and the rest is the ciphertext.
        byte[] all = Base64.getDecoder().decode(values.item(values.getLength() - 1).getTextContent());
        Cipher des = Cipher.getInstance("DESede/CBC/NoPadding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(Arrays.copyOf(all, 8)));
        byte[] plain = des.doFinal(all, 8, all.length - 8);
        // Padding is removed by hand: the last byte says how many bytes to drop, so a final byte
        // of 3 cuts the last 3 bytes.
        return new String(plain, 0, plain.length - plain[plain.length - 1], "UTF-8");
    }

    @Test
    void encryptsElementsThatDecryptBack() throws Exception {
        Certificate2 cert = PkiSmimeTest.signer();
        // Type 0 replaces the whole secret element and keeps its neighbours in place, while type 1
        // keeps the element, encrypts only its text and marks the result with #Content.
        String element = encrypt(0, new ByteBuffer2(), cert, "secret");
        assertTrue(element.startsWith("<doc><EncryptedData") && element.endsWith("</EncryptedData><x/></doc>"), element);
        assertEquals("<secret a=\"1\">42</secret>", decrypt(element, null));

        String content = encrypt(1, new ByteBuffer2(), cert, "secret");
        assertTrue(content.startsWith("<doc><secret a=\"1\"><EncryptedData") && content.contains("#Content"), content);
        assertEquals("42", decrypt(content, null));

        // a given key and no certificate: no EncryptedKey
        ByteBuffer2 key = new ByteBuffer2();
        // 24 bytes, the size of a three-key triple-DES key.
        key.setBytes("0123456789abcdefghijklmn".getBytes());
        String given = encrypt(0, key, null, "secret");
        assertFalse(given.contains("EncryptedKey"));
        assertEquals("<secret a=\"1\">42</secret>", decrypt(given, key.getBytes()));
    }

    @Test
    void missingElementOrKeyGiveTheirCodes() {
        Certificate2 cert = PkiSmimeTest.signer();
        // 610 comes when no element matches the name, and 612 when an empty key has no certificate
        // to be wrapped for.
        assertEquals(610, assertThrows(CrmException2.class, () -> encrypt(0, new ByteBuffer2(), cert, "nothere")).getErrorCode());
        assertEquals(612, assertThrows(CrmException2.class, () -> encrypt(0, new ByteBuffer2(), null, "secret")).getErrorCode());
    }
}
