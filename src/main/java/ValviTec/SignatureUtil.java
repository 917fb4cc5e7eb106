/*
 * Builds a JDK algorithm name from the hash choice and key algorithm, signs the data in one
 * update, and wraps any failure in a CrmException2.
 */
package ValviTec;

import java.security.PrivateKey;
import java.security.Signature;

/**
 * Signs with a private key through the JDK.
 */
class SignatureUtil {
    /**
     * With digestInfo true the data is an encoded DigestInfo and is signed as it is (PKCS#1 v1.5
     * for RSA); otherwise it is hashed with SHA-256 first. keyAlgorithm is RSA, DSA or EC.
     */
    static byte[] sign(byte[] data, PrivateKey key, String keyAlgorithm, boolean digestInfo) {
        try {
            // EC in any case maps to ECDSA, and any other name is upper-cased, so ec gives
            // SHA256withECDSA and rsa gives SHA256withRSA.
            String alg = keyAlgorithm.equalsIgnoreCase("EC") ? "ECDSA" : keyAlgorithm.toUpperCase();
            Signature s = Signature.getInstance((digestInfo ? "NONEwith" : "SHA256with") + alg);
            s.initSign(key);
            s.update(data);
            return s.sign();
        } catch (Exception e) {
            throw new CrmException2(e, 220, "Unable to sign: " + CrmException2.messageOf(e));
        }
    }
}
