/*
 * Uses a certificate's RSA public key to verify signatures and to encrypt a key. Callers set the
 * hash and the input, then either call verify against the inherited signature and certificate, or
 * call encrypt and read getOutput.
 */
package ValviTec;

import java.security.Signature;

/**
 * RSA signature check with the public key of a certificate; hash algorithm 0 is SHA-1, 2 SHA-256.
 */
class PublicKeyCipher extends CertificateSignatureCheck {
    private String hash = "SHA256";
    private boolean useOaep = false;
    private byte[] output = CommonConstants.EMPTY_BYTES;

    PublicKeyCipher(Object listener, Object context) {
    }

    void setHashAlgorithm(int id) {
        // Ids 0, 2 and 4 select SHA-1, SHA-256 and SHA-512; any other id throws code 602.
        hash = id == 0 ? "SHA1" : id == 2 ? "SHA256" : id == 4 ? "SHA512" : null;
        if (hash == null) {
            throw new CrmException2(602, "Unsupported hash algorithm " + id + ".");
        }
    }

    void setUseOaep(boolean useOaep) {
        this.useOaep = useOaep;
    }

    void setInput(byte[] input) {
        this.data = input;
    }

    /** Encrypts the input with the certificate's RSA key, PKCS#1 v1.5 or OAEP (SHA-1, MGF1). */
    void encrypt() {
        try {
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(useOaep
                    ? "RSA/ECB/OAEPWithSHA-1AndMGF1Padding" : "RSA/ECB/PKCS1Padding");
            c.init(javax.crypto.Cipher.ENCRYPT_MODE, certificate.getX509().getPublicKey());
            // The OAEP flag picks the JCA transformation; any failure becomes code 613 with the
            // cause's message.
            output = c.doFinal(data);
        } catch (Exception e) {
            throw new CrmException2(e, 613, "Cannot encrypt the key: " + CrmException2.messageOf(e));
        }
    }

    byte[] getOutput() {
        return output;
    }

    boolean verify() {
        // The algorithm name is built from the hash, for example "SHA256withRSA".
        return verify(hash + "withRSA", certificate, data, signature);
    }

    static boolean verify(String algorithm, Certificate2 certificate, byte[] data, byte[] signature) {
        try {
            Signature s = Signature.getInstance(algorithm);
            s.initVerify(certificate.getX509().getPublicKey());
            s.update(data);
            return s.verify(signature);
        } catch (java.security.SignatureException e) {
            return false;
        } catch (Exception e) {
            throw new CrmException2(e, 604, "Failed to verify signature: " + CrmException2.messageOf(e));
        }
    }
}
