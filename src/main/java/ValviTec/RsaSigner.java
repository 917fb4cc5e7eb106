/*
 * Signs an already computed hash with an RSA private key under PKCS#1 v1.5. setKey must be called
 * before sign. sign prepends the DER DigestInfo prefix for the named hash to the digest and passes
 * the result to the JDK's NONEwithRSA signature.
 */
package ValviTec;

import java.io.ByteArrayOutputStream;
import java.security.Signature;
import java.util.HexFormat;
import java.util.Map;

/**
 * PKCS#1 v1.5 RSA signature of a digest (wrapped in its DigestInfo), computed by the JDK.
 */
public class RsaSigner extends ConnectorBase {
    /**
     * Hex DER prefixes keyed by hash name; sign appends the raw digest bytes to the chosen one.
     */
    private static final Map<String, String> DIGEST_INFO = Map.of(
        "MD5", "3020300c06082a864886f70d020505000410",
        "SHA-1", "3021300906052b0e03021a05000414",
        "SHA-224", "302d300d06096086480165030402040500041c",
        "SHA-256", "3031300d060960864801650304020105000420",
        "SHA-384", "3041300d060960864801650304020205000430",
        "SHA-512", "3051300d060960864801650304020305000440");
    private RsaKey key;

    public void setKey(RsaKey key) {
        this.key = key;
    }

    public byte[] sign(byte[] digest, String algorithm) throws AlgorithmException {
        String prefix = DIGEST_INFO.get(new HashAlgorithm(algorithm, null).getName());
        if (prefix == null) {
            throw new AlgorithmException("Cannot sign a \"" + algorithm + "\" hash with RSA.");
        }
        try {
            ByteArrayOutputStream info = new ByteArrayOutputStream();
            info.write(HexFormat.of().parseHex(prefix));
            info.write(digest);
            // NONEwithRSA pads and signs the bytes as given without hashing them, so the
            // DigestInfo has to be built above.
            Signature signature = Signature.getInstance("NONEwithRSA");
            signature.initSign(key.toPrivateKey());
            signature.update(info.toByteArray());
            return signature.sign();
        } catch (Exception e) {
            // Every failure, including a key that was never set, reaches the caller as
            // AlgorithmException.
            throw new AlgorithmException("RSA signing failed: " + CrmException2.messageOf(e));
        }
    }
}
