package ValviTec;

/**
 * This class provides access to the low level cryptographic components.
 * The built-in provider is created by the {@link #createProvider} method.
 */
abstract class CryptoProvider2 {

  /**
   * Return the name of the CryptoProvider
   */
  public abstract String getProviderName();

  /**
   * Uses the public no-argument constructor; any failure is thrown to the caller.
   */
  public static Object newInstance(Class<?> clazz) throws Exception {
    return clazz.newInstance();
  }

  /**
   * Replaces the default provider with a newly created built-in provider.
   */
  public static void setDefault(boolean dummy) {
    // createProvider returns a DefaultCryptoProvider whatever the flag is.
    setDefault(createProvider(dummy));
  }

  /**
   * Sets the default provider from a provider instance or a provider name.
   * An empty name or the name of the built-in provider selects the built-in provider.
   */
  public static void setDefault(Object provider) {
    // Any other argument, including null, leaves the current default unchanged.
    if (provider instanceof CryptoProvider2) {
      instance = (CryptoProvider2) provider;
    } else if (provider instanceof String) {
      String providername = (String) provider;
      // The name of the built-in provider is matched without regard to case.
      if (providername == null || providername.length() == 0
        || DigestUtil.equalsIgnoreCase(providername, "/n software Default Crypto Provider")) {
        instance = new DefaultCryptoProvider();
      } else {
        try {
          // If creation fails, the error is rethrown with code 202 and the previous default stays
          // in place.
          instance = new NamedCryptoProvider(providername);
        } catch (Exception e) {
          throw new CrmException2(e, 202, "Could not set default crypto provider: " + CrmException2.messageOf(e));
        }
      }
    }
  }

  /**
   * Returns the current default provider.
   */
  public static CryptoProvider2 getDefault() {
    // Never null: the field starts with a built-in provider and setDefault assigns only non-null
    // instances.
    return instance;
  }

  /**
   * Creates a new instance of the built-in provider.
   */
  public static CryptoProvider2 createProvider(boolean isSuper) {
    // The flag is not used; every call returns a new DefaultCryptoProvider.
    return new DefaultCryptoProvider();
  }

  /**
   * This method creates a digest from a digest name.
   */
  public abstract ConnectorBase createDigest(String name) throws AlgorithmException;

  /**
   * This method creates a message authentication code from a name.
   */
  public abstract HashAlgorithm createMac(String name) throws AlgorithmException;

  /**
   * This method creates a cipher from a name.
   */
  public abstract RandomSource createCipher(String name) throws AlgorithmException;

  /**
   * This method creates a signature algorithm from a signature name.
   */
  public abstract RandomSource createSignature(String name) throws AlgorithmException;

  /**
   * This method creates a key agreement algorithm from a name.
   */
  public abstract SymmetricCipher createKeyAgreement(String name) throws AlgorithmException;

  /**
   * The default source of cryptographic algorithms within the library.
   */
  private static CryptoProvider2 instance = new DefaultCryptoProvider();
}
