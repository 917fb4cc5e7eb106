/*
 * Base for key holders that keep a private key, a public key and a key size, which subclasses fill
 * in. Each subclass reports its own key type. getKeyFactory uses the named provider when one is
 * given, and an empty name counts as no provider.
 */
package ValviTec;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

abstract class AsymmetricKeyHolder {
  protected PrivateKey privateKey = null;
  protected PublicKey publicKey = null;
  protected int keySize = 0;

  public PrivateKey getPrivateKey() {
    return privateKey;
  }

  public PublicKey getPublicKey() {
    return publicKey;
  }

  public int getKeySize() {
    return keySize;
  }

  public abstract int getKeyType();

  protected static KeyFactory getKeyFactory(String algorithm, String providerName) throws Exception {
    if (providerName != null && providerName.length() > 0) {
      return KeyFactory.getInstance(algorithm, providerName);
    } else {
      return KeyFactory.getInstance(algorithm);
    }
  }
}
