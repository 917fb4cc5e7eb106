/*
 * Wraps a KeyStore and one alias, and reads that entry's certificate, chain and private key on
 * each call. The alias constructor shares the KeyStore and password of StoreProvider.current and
 * keeps that store so delete can save it. The file constructor loads a KeyStore of its own and
 * keeps no store, so delete always fails for it. Key store errors come out as CrmException2 with a
 * code per operation.
 */
package ValviTec;

import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

/**
 * One certificate, and its private key if it has one: by alias in the store opened last (the
 * user's store when none was), or the first key entry of a key store file.
 */
public class CertificateEntry {
    static final int PKCS12_FILE = 2;

    private final StoreProvider store;
    private final KeyStore keyStore;
    private final String alias;
    private final char[] keyPassword;

    public CertificateEntry(String alias) {
        // open is expected to make the user store current; if StoreProvider.current is still null
        // afterwards, reading store.keyStore below throws NullPointerException.
        if (StoreProvider.current == null) {
            new UserStoreProvider().open(2, null, "");
        }
        this.store = StoreProvider.current;
        this.keyStore = store.keyStore;
        this.alias = alias;
        // The store's own password is also used as the key password in getPrivateKey.
        this.keyPassword = store.password;
    }

    /** A key store file of the given type (2: PKCS#12, else the JDK default type), opened with certPassword. */
    public CertificateEntry(int type, String path, String keyPassword, String certPassword) {
        this.store = null;
        try {
            keyStore = KeyStoreFactory.create(type, "");
            try (java.io.FileInputStream in = new java.io.FileInputStream(new File(path))) {
                // A null certPassword reaches load as null, which makes KeyStore skip the
                // integrity check.
                keyStore.load(in, certPassword == null ? null : certPassword.toCharArray());
            }
            String first = null;
            // Picks the first key entry in alias order, else the first alias: for ca (certificate
            // only), me (key) and you (key), the loop takes ca, then me, and keeps me.
            for (String a : Collections.list(keyStore.aliases())) {
                if (first == null || keyStore.isKeyEntry(a) && !keyStore.isKeyEntry(first)) {
                    first = a;
                }
            }
            if (first == null) {
                throw new CrmException2(273, "No certificate found in " + path + ".");
            }
            alias = first;
        } catch (CrmException2 e) {
            throw e;
        } catch (Exception e) {
            throw new CrmException2(e, 273, "Cannot read certificate file: " + CrmException2.messageOf(e));
        }
        this.keyPassword = keyPassword == null ? new char[0] : keyPassword.toCharArray();
    }

    public String getAlias() {
        return alias;
    }

    public String getKeyAlias() {
        return alias;
    }

    public X509Certificate getX509Certificate() {
        try {
            Certificate cert = keyStore.getCertificate(alias);
            // A missing alias gives null, which also fails instanceof, so both cases report 273.
            if (!(cert instanceof X509Certificate)) {
                throw new CrmException2(273, "Certificate not found: " + alias);
            }
            return (X509Certificate) cert;
        } catch (java.security.KeyStoreException e) {
            throw new CrmException2(e, 273, CrmException2.messageOf(e));
        }
    }

    public byte[] getEncoded() {
        try {
            return getX509Certificate().getEncoded();
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new CrmException2(e, 273, CrmException2.messageOf(e));
        }
    }

    /** The chain stored with the key, or the certificate alone. */
    public Certificate[] getChain() {
        try {
            Certificate[] chain = keyStore.getCertificateChain(alias);
            // Trusted-certificate entries have no chain, so they yield a one-element array.
            return chain != null ? chain : new Certificate[] {getX509Certificate()};
        } catch (java.security.KeyStoreException e) {
            throw new CrmException2(e, 274, CrmException2.messageOf(e));
        }
    }

    public Vector getChainList() {
        return new Vector(Arrays.asList(getChain()));
    }

    public PrivateKey getPrivateKey() {
        try {
            // getKey returns null when the alias is not a key entry; a key that is not a
            // PrivateKey fails the cast and is reported as 276.
            return (PrivateKey) keyStore.getKey(alias, keyPassword == null ? new char[0] : keyPassword);
        } catch (Exception e) {
            throw new CrmException2(e, 276, "Cannot read private key: " + CrmException2.messageOf(e));
        }
    }

    /** Removes the entry from its store and saves the store. */
    public void delete() {
        if (store == null) {
            throw new CrmException2(271, "The certificate is not in a store.");
        }
        try {
            // Checked first so that a missing alias reports 273 rather than a delete failure.
            if (!keyStore.containsAlias(alias)) {
                throw new CrmException2(273, "Certificate not found: " + alias);
            }
            keyStore.deleteEntry(alias);
            store.save();
        } catch (CrmException2 e) {
            throw e;
        } catch (Exception e) {
            throw new CrmException2(e, 277, "Cannot delete certificate: " + CrmException2.messageOf(e));
        }
    }
}
