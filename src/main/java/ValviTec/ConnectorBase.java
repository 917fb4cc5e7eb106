package ValviTec;

/**
 * Base of the algorithms a crypto provider makes by name (the RSA and DSA signers).
 */
public abstract class ConnectorBase {
}
