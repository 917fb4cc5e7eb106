/*
 * Only picks the type and the provider: the returned store must still be loaded, with a stream or
 * with null, before KeyStore allows its use.
 */
package ValviTec;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;

/**
 * Creates an unloaded key store: type 2 is PKCS#12, any other the JDK's default type. A non-empty
 * provider name selects that security provider.
 */
class KeyStoreFactory {
    static final int PKCS12 = 2;

    static KeyStore create(int type, String provider) throws KeyStoreException, NoSuchProviderException {
        String name = type == PKCS12 ? "PKCS12" : KeyStore.getDefaultType();
        // Without a provider name the JDK picks the first provider that offers the type. A named
        // provider that is not installed throws NoSuchProviderException.
        return provider == null || provider.isEmpty() ? KeyStore.getInstance(name) : KeyStore.getInstance(name, provider);
    }
}
