/*
 * Checks the ASN.1 structure classes against the JDK's parsers and against their own output, using
 * DER and BER files from src/test/resources/pki. Each structure is filled either by parse on a
 * byte array or by decode on a DerStream. Its fields are compared with what KeyFactory or
 * CertificateFactory report, and encoding through der, or writeTo on a BerCodec, must give back
 * the input byte for byte. Some containers decode their content as whatever object the caller puts
 * in the holder's value before parsing. Malformed input must end in a CrmException2 with a
 * specific error code.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class PkiAsn1Test {

    static byte[] data(String name) throws Exception {
        return PkiBerCodecTest.data(name);
    }

    /**
     * Encodes into a fresh DerStream and returns all the bytes written; every round trip here is
     * compared through this.
     */
    static byte[] der(AbstractSequenceItem item) {
        DerStream s = new DerStream();
        item.encode(s);
        return s.toByteArray();
    }

    static X509Certificate cert() throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(data("cert.der")));
    }

    @Test
    void subjectPublicKeyInfoWithRsaAndDsaKeys() throws Exception {
        byte[] rsa = data("rsapub.der");
        SubjectPublicKeyInfo info = new SubjectPublicKeyInfo();
        info.parse(rsa);
        RSAPublicKey jdk = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(rsa));
        SequenceCodec key = (SequenceCodec) info.parsedKey;
        // For an RSA key the parsed key is a two-field sequence: primaryField holds the modulus
        // and secondaryField the public exponent.
        assertEquals(jdk.getModulus(), ((DerElement) key.primaryField).value);
        assertEquals(jdk.getPublicExponent(), ((DerElement) key.secondaryField).value);
        assertArrayEquals(rsa, der(info));

        byte[] dsa = data("dsapub.der");
        info = new SubjectPublicKeyInfo();
        info.parse(dsa);
        DSAPublicKey dsaKey = (DSAPublicKey) KeyFactory.getInstance("DSA").generatePublic(new X509EncodedKeySpec(dsa));
        assertEquals("1.2.840.10040.4.1", info.algorithmId.headerCoder.oid);
        // This algorithm identifier carries parameters, so the optional body is present, and the
        // parsed key is then a single integer.
        assertTrue(info.algorithmId.bodyCoder.isPresent());
        assertEquals(dsaKey.getY(), ((DerElement) info.parsedKey).value);
        assertArrayEquals(dsa, der(info));
        // the same structure in the stream-reading classes
        PublicKeyInfo other = new PublicKeyInfo();
        other.decode(new DerStream(dsa));
        assertEquals(dsaKey.getY(), ((DerElement) other.publicKey).value);
        assertArrayEquals(dsa, der(other));
    }

    @Test
    void certificateNamesAndExtensions() throws Exception {
        byte[] d = data("cert.der");
        X509Certificate jdk = cert();
        TlsPacket cert = new TlsPacket();
        cert.parse(d);
        PacketHeader tbs = cert.headerSerializer;
        assertEquals(jdk.getSerialNumber(), tbs.serial.value);
        // X.509 stores version 3 as the integer 2.
        assertEquals(2, ((IntegerContent) tbs.version.value).value);
        assertEquals(jdk.getSigAlgOID(), cert.bodySerializer.headerCoder.oid);
        assertEquals(3, tbs.name.items.size());
        RelativeDistinguishedName cn = (RelativeDistinguishedName) tbs.subject.items.get(2);
        PaddedBlockFilter ava = (PaddedBlockFilter) cn.entries.get(0);
        assertEquals("2.5.4.3", ava.headerCoder.oid);
        assertTrue(new String(ava.bodyCoder.encode(), "UTF-8").endsWith("pki test"));
        ExtensionsSequence ext = (ExtensionsSequence) tbs.extensions.value;
        ExtensionEntry basic = (ExtensionEntry) ext.items.get(2);
        assertEquals("2.5.29.19", basic.extnId.oid);
        assertTrue(basic.critical);
        // getExtensionValue returns the value still wrapped in its DER OCTET STRING, so extnValue
        // must encode to the same wrapped bytes.
        assertArrayEquals(jdk.getExtensionValue("2.5.29.19"), der(basic.extnValue));
        assertArrayEquals(d, der(cert));
        // the other certificate-shaped sequences take the same certificate
        for (AbstractSequenceItem shape : new AbstractSequenceItem[] {new HandshakeRecordParser(), new ChainedDecoder(),
                new BinaryPacket(), new ThreePartRecord()}) {
            shape.parse(d);
            assertArrayEquals(d, der(shape));
        }
        RecordSerializer record = new RecordSerializer();
        record.parse(d);
        BerCodec codec = new BerCodec();
        record.writeTo(codec);
        assertArrayEquals(d, codec.toBytes());
    }

    @Test
    void cmsSignedDataFromOpensslInDerAndBer() throws Exception {
        for (String name : new String[] {"signed.p7s", "signed-ber.p7s"}) {
            byte[] d = data(name);
            ContentInfo ci = new ContentInfo();
            CompositeMessage sd = new CompositeMessage();
            // Putting a CompositeMessage in the content holder before parse makes the [0] content
            // decode into sd, whose fields are inspected below.
            ci.content.value = sd;
            ci.parse(d);
            assertEquals("1.2.840.113549.1.7.2", ci.contentType.oid);
            assertEquals(1, sd.nameField.value);
            assertEquals("2.16.840.1.101.3.4.2.1", ((PaddedBlockFilter) sd.valueField.items.get(0)).headerCoder.oid);
            // Only the BER file carries encapsulated content, so flagsField.content is present for
            // that file alone.
            assertEquals(name.equals("signed-ber.p7s"), sd.flagsField.content.isPresent());
            assertEquals(1, sd.extensionsField.items.size());
            assertFalse(sd.optionalField.isPresent());
            SignerInfo si = (SignerInfo) sd.trailerField.items.get(0);
            assertEquals(cert().getSerialNumber(), si.issuerAndSerial.serial.value);
            assertEquals(4, si.signedAttributes.items.size());
            assertEquals(128, si.signature.value.length);
            // Only the DER file is expected to come back byte for byte from encode.
            if (name.equals("signed.p7s")) {
                assertArrayEquals(d, ci.encode());
            }
        }
    }

    @Test
    void pkcs12SafeContentsAndCertBag() throws Exception {
        // The outer SEQUENCE is walked by hand: open it, read its header, then decode version and
        // authSafe in the order they appear.
        DerStream pfx = new DerStream(data("store.p12")).openNested();
        new AbstractSequenceItem().readHeader(pfx);
        IntegerContent version = new IntegerContent();
        version.decode(pfx);
        ContentInfo authSafe = new ContentInfo();
        ContentValue octets = new ContentValue();
        // A ContentValue in the holder keeps the authSafe content as raw octets, which hold a list
        // of two ContentInfo entries.
        authSafe.content.value = octets;
        authSafe.decode(pfx);
        assertEquals(3, version.value);
        ContentInfoList infos = new ContentInfoList();
        infos.parse(octets.value);
        assertEquals(2, infos.items.size());
        assertArrayEquals(octets.value, der(infos));

        ContentInfo first = (ContentInfo) infos.items.get(0);
        ContentValue inner = new ContentValue();
        // The first entry's content is encoded and parsed again as an octet string to reach the
        // SafeContents bytes inside it.
        inner.parse(first.content.value.encode());
        SafeContents bags = new SafeContents();
        bags.parse(inner.value);
        SafeBag bag = (SafeBag) bags.items.get(0);
        assertEquals("1.2.840.113549.1.12.10.1.3", bag.bagId.oid);
        assertTrue(bag.bagAttributes.isPresent());
        assertArrayEquals(inner.value, der(bags));
        CmsEnvelopedDataParser certBag = new CmsEnvelopedDataParser();
        // The bag value parses as a certificate bag whose content octets are the same certificate
        // as cert.der.
        certBag.parse(bag.bagValue.value.encode());
        assertArrayEquals(data("cert.der"), ((ContentValue) certBag.content.value).value);
        assertArrayEquals(bag.bagValue.value.encode(), der(certBag));
    }

    @Test
    void otherPrimeInfosOfThreePrimeKey() throws Exception {
        byte[] d = data("rsa3.der");
        DerStream key = new DerStream(d).openNested();
        new AbstractSequenceItem().readHeader(key);
        // Skips the nine fixed RSAPrivateKey fields, version through coefficient, so the next
        // element is otherPrimeInfos.
        for (int i = 0; i < 9; i++) {
            key.readElement();
        }
        // Remembers where otherPrimeInfos starts, so its encoding can be compared with the rest of
        // the file.
        int from = key.pos;
        OtherPrimeInfos primes = new OtherPrimeInfos();
        primes.decode(key);
        key.closeNested();
        assertEquals(1, primes.items.size());
        assertArrayEquals(Arrays.copyOfRange(d, from, d.length), der(primes));
        OtherPrimeInfoSequence same = new OtherPrimeInfoSequence();
        same.decode(new DerStream(der(primes)));
        assertEquals(1, same.primeInfos.size());
        assertArrayEquals(der(primes), der(same));
    }

    @Test
    void builtStructuresDecodeBack() throws Exception {
        DigestAlgorithmIdentifierList algs = new DigestAlgorithmIdentifierList();
        PaddedBlockFilter sha256 = new PaddedBlockFilter();
        sha256.headerCoder.oid = "2.16.840.1.101.3.4.2.1";
        algs.add(sha256);
        byte[] d = der(algs);
        // SET { SEQUENCE { OID, NULL } }
        assertEquals("310f300d06096086480165030402010500", new BigInteger(1, d).toString(16));
        DigestAlgorithmIdentifierList back = new DigestAlgorithmIdentifierList();
        back.parse(d);
        assertEquals(sha256.headerCoder.oid, ((PaddedBlockFilter) back.items.get(0)).headerCoder.oid);
        DigestAlgorithmSet set = new DigestAlgorithmSet();
        set.parse(d);
        assertArrayEquals(d, der(set));

        // without parameters, in the other AlgorithmIdentifier classes
        byte[] noParams = Arrays.copyOfRange(d, 2, d.length - 2);
        // The SEQUENCE length drops from 13 to 11 because the two NULL bytes are gone.
        noParams[1] = 11;
        FilterChainStream chain = new NullTransform();
        chain.parse(noParams);
        assertFalse(chain.secondaryStage.isPresent());
        SessionEnvelope envelope = new ConfigurationException();
        envelope.decode(new DerStream(noParams));
        assertFalse(envelope.payload.isPresent());
        assertArrayEquals(noParams, der(envelope));

        CompositeBlockFilter block = new CompositeBlockFilter();
        block.integerContent.value = 1;
        block.packet.parse(data("cert.der"));
        block.trailer = sha256;
        CompositeBlockFilter blockBack = new CompositeBlockFilter();
        // Encoding a hand-built CompositeBlockFilter and parsing it back must keep the
        // certificate's serial.
        blockBack.parse(der(block));
        assertEquals(cert().getSerialNumber(), blockBack.packet.headerSerializer.serial.value);

        DefaultIntegerContent n = new DefaultIntegerContent();
        // -129 lies just below the one-byte range of -128 to 127, so its encoding needs two
        // content bytes.
        n.value = -129;
        DefaultIntegerContent m = new DefaultIntegerContent();
        m.parse(der(n));
        assertEquals(-129, m.value);
    }

    @Test
    void malformedStructuresGiveCodedErrors() throws Exception {
        byte[] rsa = data("rsapub.der");
        SubjectPublicKeyInfo info = new SubjectPublicKeyInfo();
        // incomplete data: not decoded, no error yet
        info.decode(Arrays.copyOf(rsa, 100), 0);
        assertFalse(info.decoded);
        byte[] bad = rsa.clone();
        bad[15] = 2; // last OID byte: rsaEncryption becomes an OID that is no key type
        assertEquals(225, assertThrows(CrmException2.class, () -> new SubjectPublicKeyInfo().parse(bad)).getErrorCode());
        // A public key does not have the shape of a certificate, so TlsPacket fails on it.
        assertEquals(446, assertThrows(CrmException2.class, () -> new TlsPacket().parse(rsa)).getErrorCode());

        CmsEnvelopedDataParser certBag = new CmsEnvelopedDataParser();
        certBag.algorithmIdentifier.oid = "1.2.840.113549.1.9.22.2";
        certBag.content.value = new ContentValue();
        // The structure encodes with this OID, but parse rejects it.
        byte[] other = der(certBag);
        assertEquals(0xe0, assertThrows(CrmException2.class, () -> new CmsEnvelopedDataParser().parse(other)).getErrorCode());

        RdnSequence name = new RdnSequence();
        name.items.add(new DerElement());
        // An RdnSequence item that is not an RDN is caught when encoding.
        assertEquals(222, assertThrows(CrmException2.class, () -> der(name)).getErrorCode());
    }
}
