/*
 * Looks up an installed JCA provider once, by name, in the constructor and hands it out through
 * jcaProvider and getProviderName, replacing the default provider's hashes with that provider's.
 */
package ValviTec;

import java.security.Provider;
import java.security.Security;

/**
 * The built-in provider with its hashes taken from an installed JCA provider chosen by name.
 */
class NamedCryptoProvider extends DefaultCryptoProvider {
    private final Provider provider;

    NamedCryptoProvider(String name) throws AlgorithmException {
        // Security.getProvider returns null for a name that is not installed, so a wrong name
        // fails here rather than at the first hash.
        provider = Security.getProvider(name);
        if (provider == null) {
            throw new AlgorithmException("Crypto provider \"" + name + "\" is not installed.");
        }
    }

    @Override
    public String getProviderName() {
        return provider.getName();
    }

    @Override
    java.security.Provider jcaProvider() {
        return provider;
    }
}
