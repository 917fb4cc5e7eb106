/*
 * Settings are stored and checked through the setters, and computeCode reads them on each call to
 * produce one code. TOTP derives its counter from the time; HOTP reads the stored counter, which
 * resetCounter and advanceCounter move. setInitialCounter also resets the running counter, so it
 * must be called before advanceCounter if both are used.
 */
package ValviTec;

import java.nio.charset.StandardCharsets;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HOTP (RFC 4226) and TOTP (RFC 6238) codes: an HMAC (SHA1 by default, SHA256 or SHA512) of the
 * 8-byte counter under the secret (its UTF-8 bytes), dynamically truncated to the digits.
 * Mode 0 (TOTP) takes the counter from a Unix time in seconds (the interval; now when empty)
 * divided by the 30-second window; mode 1 (HOTP) uses the counter kept here.
 */
class OtpEngine {
    boolean initializing;
    private final OtpHost host;
    private boolean active;
    private long initialCounter;
    /**
     * The HOTP counter; computeCode reads it but never changes it.
     */
    private long counter;
    private String secretKey = "";
    private int mode;
    private String algorithm = "";
    private int digits;

    OtpEngine(OtpHost host, OtpEventListener listener) {
        this.host = host;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    boolean isEnabled() {
        return active;
    }

    long getInitialCounter() {
        return initialCounter;
    }

    void setInitialCounter(long initialCounter) {
        this.initialCounter = initialCounter;
        // Changing the start point also restarts the running counter from it.
        this.counter = initialCounter;
    }

    String getSecretKey() {
        return secretKey;
    }

    void setSecretKey(String secretKey) {
        // A null secret is stored as empty.
        this.secretKey = secretKey == null ? "" : secretKey;
    }

    int getMode() {
        return mode;
    }

    void setMode(int mode) {
        if (mode != 0 && mode != 1) {
            // Only 0 (TOTP) and 1 (HOTP) are accepted.
            throw new CrmException2("The Enum value '" + mode + "' is invalid.");
        }
        this.mode = mode;
    }

    String getAlgorithm() {
        return algorithm;
    }

    void setAlgorithm(String algorithm) {
        // Case and dashes are dropped, so "sha-256" is stored as "SHA256"; empty means the SHA1
        // default.
        String name = algorithm == null ? "" : algorithm.toUpperCase().replace("-", "");
        if (!name.isEmpty() && !name.equals("SHA1") && !name.equals("SHA256") && !name.equals("SHA512")) {
            throw new CrmException2("Algorithm " + algorithm + " is not supported.");
        }
        this.algorithm = name;
    }

    int getDigits() {
        return digits;
    }

    void setDigits(int digits) {
        this.digits = digits;
    }

    int getWindowSize() {
        return 30;
    }

    String computeCode(String interval) {
        long value = counter;
        if (mode == 0) {
            // Example: a time of 59 seconds gives counter 59 / 30 = 1, so every second in 30 to 59
            // gives the same code.
            long seconds = interval == null || interval.isEmpty() ? System.currentTimeMillis() / 1000
                    : Long.parseLong(interval.trim());
            value = seconds / getWindowSize();
        }
        try {
            Mac mac = Mac.getInstance("Hmac" + (algorithm.isEmpty() ? "SHA1" : algorithm));
            // mac.getAlgorithm returns the full name, such as "HmacSHA1", which is the name the
            // key spec takes.
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), mac.getAlgorithm()));
            byte[] hash = mac.doFinal(longBytes(value));
            // Dynamic truncation: the low four bits of the last hash byte pick where a 4-byte
            // window starts, and the top bit of that window is masked off, leaving a 31-bit
            // number.
            int offset = hash[hash.length - 1] & 0x0f;
            long binary = ((hash[offset] & 0x7f) << 24 | (hash[offset + 1] & 0xff) << 16
                    | (hash[offset + 2] & 0xff) << 8 | (hash[offset + 3] & 0xff)) & 0xffffffffL;
            // Below 10 digits the number is reduced modulo 10^digits, so with 6 digits it is
            // binary % 1000000; at 10 or more the whole number, at most 10 digits, is kept.
            String code = Long.toString(digits < 10 ? binary % (long) Math.pow(10, digits) : binary);
            // Left-padded with zeros to the digit count: "1234" with 6 digits becomes "001234".
            return "0".repeat(Math.max(0, digits - code.length())) + code;
        } catch (java.security.GeneralSecurityException e) {
            throw new CrmException2(e, 0, "Could not compute the code: " + CrmException2.messageOf(e));
        }
    }

    private static byte[] longBytes(long value) {
        byte[] bytes = new byte[8];
        ByteUtil.writeLong(value, bytes, 0, 8);
        return bytes;
    }

    void resetCounter() {
        counter = initialCounter;
    }

    void advanceCounter() {
        counter++;
    }

    void close() {
        // Only the secret is cleared; the counter, mode, algorithm and digits stay as they were.
        secretKey = "";
    }
}
