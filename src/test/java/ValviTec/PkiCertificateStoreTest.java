/*
 * Runs CertificateStore against keystore files in a temporary directory; fileStore sets the type,
 * file location and password, and listCertificates loads the store and returns one tab-separated
 * line per entry. A certificate must be selected by its alias before it is exported or deleted,
 * and the exports are checked with the JDK KeyStore. listCertificates records failures in
 * lastError, while the other operations throw a CrmException2 with a code.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PkiCertificateStoreTest {
    @TempDir
    Path dir;

    CertificateStore fileStore(String path, String password) {
        CertificateStore store = new CertificateStore(null, null);
        store.setStoreType(6);
        store.setStoreLocation(path);
        // The password becomes store id bytes in the platform default charset.
        store.setStoreId(password.getBytes());
        return store;
    }

    @Test
    void listsSelectsExportsImportsAndDeletes() throws Exception {
        Path p12 = dir.resolve("store.p12");
        // The fixture is copied so that the test works on a file of its own.
        Files.copy(Paths.get("src/test/resources/pki/keys.p12"), p12);
        CertificateStore store = fileStore(p12.toString(), "test");
        String line = store.listCertificates();
        assertTrue(line.startsWith("CN=pki test,O=Test,C=DE\tCN=pki test,O=Test,C=DE\t7f13f5018b92773d0ba840ef4c07e40b0e8b98ec\ttrue"), line + store.lastError);

        KeyStore ks = KeyStore.getInstance(p12.toFile(), "test".toCharArray());
        // The alias is read from the JDK's view of the file, because selectCertificate takes an
        // alias.
        String alias = ks.aliases().nextElement();
        store.selectCertificate(alias);
        assertEquals(1, store.listCertificateChain().split("\n").length);
        File certOut = dir.resolve("out.der").toFile();
        store.exportCertificate(certOut.toString());
        assertArrayEquals(PkiBerCodecTest.data("cert.der"), Files.readAllBytes(certOut.toPath()));

        // export with the private key into a new PKCS#12 file, then import that into a new JKS store
        File keyOut = dir.resolve("key.p12").toFile();
        store.exportPrivateKey(keyOut.toString(), "secret");
        KeyStore exported = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyOut)) {
            exported.load(in, "secret".toCharArray());
        }
        assertNotNull(exported.getKey(alias, "secret".toCharArray()));

        String jks = dir.resolve("new.jks").toString();
        CertificateStore target = fileStore(jks, "storepw");
        target.importCertificate(keyOut.toString(), "secret", "secret");
        // The imported entry ends with the same true flag as the source entry listed above.
        assertTrue(target.listCertificates().endsWith("\ttrue" + TextConstants.getLineSeparator()));

        target.selectCertificate(alias);
        target.deleteCertificate();
        assertEquals("", target.listCertificates());
        assertNull(target.lastError);
    }

    @Test
    void errorsAreReportedWithTheirCodes() throws Exception {
        CertificateStore store = fileStore(dir.resolve("none.p12").toString(), "");
        store.setStoreType(1);
        // A missing file gives an empty list instead of an exception, and the error code is kept
        // in lastError.
        assertEquals("", store.listCertificates());
        assertEquals(271, CrmException2.codeOf(store.lastError));

        Files.write(dir.resolve("bad.p12"), new byte[] {1, 2, 3});
        CertificateStore bad = fileStore(dir.resolve("bad.p12").toString(), "x");
        bad.listCertificates();
        assertEquals(271, CrmException2.codeOf(bad.lastError));

        // A fresh store with nothing loaded or selected fails to export.
        assertEquals(272, assertThrows(CrmException2.class, () -> new CertificateStore(null, null).exportCertificate("x")).getErrorCode());
        assertEquals(702, assertThrows(CrmException2.class, () -> bad.generateCsr("CN=x", "k")).getErrorCode());
        // The code is asserted for the whole block, so it may come from any of the three calls;
        // store2.p12 was never created.
        assertEquals(288, assertThrows(CrmException2.class, () -> {
            CertificateStore s = fileStore(dir.resolve("store2.p12").toString(), "test");
            s.listCertificates();
            s.selectCertificate("missing");
            s.exportPrivateKey(dir.resolve("k.p12").toString(), "pw");
        }).getErrorCode());
    }
}
