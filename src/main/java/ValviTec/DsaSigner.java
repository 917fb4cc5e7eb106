package ValviTec;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.DSAPrivateKeySpec;

/**
 * DSA signature (DER r, s) of a digest with the key's private value, computed by the JDK.
 */
public class DsaSigner extends ConnectorBase {
    private DsaKey key;

    public void setKey(DsaKey key) {
        this.key = key;
    }

    public byte[] sign(byte[] digest, String algorithm) throws AlgorithmException {
        try {
            Signature signature = Signature.getInstance("NONEwithDSA");
            signature.initSign(KeyFactory.getInstance("DSA")
                .generatePrivate(new DSAPrivateKeySpec(key.keyValue, key.p, key.q, key.g)));
            signature.update(digest);
            return signature.sign();
        } catch (Exception e) {
            throw new AlgorithmException("DSA signing failed: " + CrmException2.messageOf(e));
        }
    }
}
