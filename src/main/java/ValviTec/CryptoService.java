/*
 * Exposes the CryptoProvider contract under a separate name, adding no members.
 */
package ValviTec;

public interface CryptoService extends CryptoProvider {

}
