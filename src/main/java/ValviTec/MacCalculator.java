/*
 * Calls run in order: setAlgorithm, setData and setKey, then compute, then getMac, which gives an
 * empty array before the first compute. Each compute makes a fresh JDK Mac.
 */
package ValviTec;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC of data under a key: algorithm 11 is HMAC-SHA1, 12 HMAC-SHA256. With encoded set, getMac
 * gives the value as Base64 text bytes.
 */
class MacCalculator {
    private boolean encoded = false;
    private String algorithm = "HmacSHA1";
    private byte[] data = CommonConstants.EMPTY_BYTES;
    private byte[] key = null;
    private byte[] mac = CommonConstants.EMPTY_BYTES;

    /**
     * Both arguments are ignored.
     */
    MacCalculator(Object listener, Object context) {
    }

    void setEncoded(boolean encoded) {
        this.encoded = encoded;
    }

    void setAlgorithm(int id) {
        algorithm = id == 11 ? "HmacSHA1" : id == 12 ? "HmacSHA256" : null;
        if (algorithm == null) {
            throw new CrmException2(602, "Unsupported MAC algorithm " + id + ".");
        }
    }

    void setData(byte[] data) {
        this.data = data;
    }

    void setKey(byte[] key) {
        this.key = key;
    }

    void compute() {
        // A null or empty key is refused before any MAC work starts.
        if (key == null || key.length == 0) {
            throw new CrmException2(611, "An HMAC key is required.");
        }
        try {
            Mac m = Mac.getInstance(algorithm);
            m.init(new SecretKeySpec(key, algorithm));
            mac = m.doFinal(data);
            if (encoded) {
                // Replaces the raw MAC with the bytes of its Base64 text.
                mac = Base64Util.encode(mac, false);
            }
        } catch (Exception e) {
            // Any JDK failure, such as an invalid key, is wrapped with code 604.
            throw new CrmException2(e, 604, "Cannot compute the HMAC: " + CrmException2.messageOf(e));
        }
    }

    byte[] getMac() {
        return mac;
    }
}
