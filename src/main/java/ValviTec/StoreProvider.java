/*
 * Holds one KeyStore in memory, bound to the file and password a subclass picks through storeFile
 * and storePassword. open must run first: it loads the file, or starts an empty store without
 * writing it, and then marks itself current. enumerate reports the X.509 entries to a
 * CertificateStore, and addEntry changes the store and has save write all of it back.
 */
package ValviTec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

/**
 * A key store file a CertificateStore works on. open loads it; the store opened last is the one a
 * certificate selected by alias alone is looked up in.
 */
abstract class StoreProvider {
    /**
     * Set only after an open succeeds, so a failed open leaves the earlier store selected.
     */
    static StoreProvider current = null;

    KeyStore keyStore;
    File file;
    char[] password;

    /** The file of the store, given the store type, id and location. */
    protected abstract File storeFile(int type, byte[] id, String location);

    /** The store password, given the store type, id and location; null for none. */
    protected char[] storePassword(int type, byte[] id, String location) {
        // The id bytes are read as UTF-8, so a null or zero-length id means no password.
        return id == null || id.length == 0 ? null : new String(id, StandardCharsets.UTF_8).toCharArray();
    }

    /**
     * A missing file gets a new store, PKCS12 only when type is 6. load(null, null) is needed
     * before an empty KeyStore can be used. Any failure, a wrong password included, becomes error
     * 271.
     */
    void open(int type, byte[] id, String location) {
        file = storeFile(type, id, location);
        password = storePassword(type, id, location);
        try {
            if (file.exists()) {
                keyStore = KeyStore.getInstance(file, password);
            } else {
                keyStore = KeyStoreFactory.create(type == 6 ? KeyStoreFactory.PKCS12 : 0, "");
                keyStore.load(null, null);
            }
        } catch (Exception e) {
            throw new CrmException2(e, 271, "Cannot open certificate store " + file + ": " + CrmException2.messageOf(e));
        }
        current = this;
    }

    /** Passes each certificate of the store to appendRecord: SHA-1 fingerprint, names, serial in hex, whether it has a key. */
    void enumerate(CertificateStore target) throws Exception {
        // Entries that are not X.509 certificates are skipped. The serial is lower-case hex
        // without leading zeros, so 255 gives "ff".
        for (String alias : Collections.list(keyStore.aliases())) {
            Certificate cert = keyStore.getCertificate(alias);
            if (cert instanceof X509Certificate) {
                X509Certificate x509 = (X509Certificate) cert;
                byte[] fingerprint = MessageDigest.getInstance("SHA-1").digest(x509.getEncoded());
                target.appendRecord(fingerprint, x509.getSubjectX500Principal().getName(),
                        x509.getIssuerX500Principal().getName(), x509.getSerialNumber().toString(16),
                        keyStore.isKeyEntry(alias));
            }
        }
    }

    /**
     * An existing alias is replaced. A key needs a non-null keyPassword, and without a chain it is
     * stored with cert alone.
     */
    void addEntry(String alias, X509Certificate cert, PrivateKey key, String keyPassword, Certificate[] chain) {
        try {
            if (key != null) {
                keyStore.setKeyEntry(alias, key, keyPassword.toCharArray(), chain != null ? chain : new Certificate[] {cert});
            } else {
                keyStore.setCertificateEntry(alias, cert);
            }
            save();
        } catch (Exception e) {
            throw new CrmException2(e, 275, "Cannot import certificate: " + CrmException2.messageOf(e));
        }
    }

    /**
     * Overwrites the whole file with the in-memory store, protected by the store password.
     */
    void save() throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, password);
        }
    }
}
