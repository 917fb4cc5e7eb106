/*
 * Static OpenPGP helpers that name algorithm numbers, word error codes, sum key bytes into a
 * two-byte checksum and print bytes as hex.
 */
package ValviTec;

/**
 * OpenPGP helpers: algorithm names, error texts, the session key checksum and hex output.
 */
class PgpUtil {
    // With true, algorithms that are not FIPS approved are refused.
    static boolean fipsMode = false;

    static boolean isFipsMode() {
        return fipsMode;
    }

    /** Appends the sum of the key bytes modulo 65536 as two bytes, high byte first. */
    static void computeChecksum(byte[] key, int len, TextBuffer out) {
        // Only the low 16 bits are written, so the sum wraps: bytes FF and 01 sum to 256, which is
        // written as 01 00.
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum += key[i] & 0xff;
        }
        out.append((byte) (sum >> 8));
        out.append((byte) sum);
    }

    static String errorMessage(int code) {
        // Only code 113 has its own text; any other code gets a generic message with the number.
        switch (code) {
            case 113:
                return "Missing encrypted session key.";
            default:
                return "OpenPGP error " + code + ".";
        }
    }

    static String publicKeyAlgorithmName(int algorithm) {
        switch (algorithm) {
            case 1: return "RSA";
            case 2: return "RSA Encrypt-Only";
            case 3: return "RSA Sign-Only";
            case 16: return "ElGamal";
            case 17: return "DSA";
            case 18: return "ECDH";
            case 19: return "ECDSA";
            // Numbers not listed give "Unknown" with the number, so the lookup never fails.
            default: return "Unknown (" + algorithm + ")";
        }
    }

    static String symmetricAlgorithmName(byte algorithm) {
        switch (algorithm) {
            case 0: return "Plaintext";
            case 1: return "IDEA";
            case 2: return "TripleDES";
            case 3: return "CAST5";
            case 4: return "Blowfish";
            case 7: return "AES128";
            case 8: return "AES192";
            case 9: return "AES256";
            case 10: return "Twofish";
            default: return "Unknown (" + algorithm + ")";
        }
    }

    /** Appends len bytes in upper-case hex. */
    static void appendHex(byte[] bytes, int len, TextBuffer out) {
        StringBuilder sb = new StringBuilder();
        // The loop also stops at the end of the array, so a len larger than the array prints only
        // what exists; the bytes 0A FF give "0AFF".
        for (int i = 0; i < len && i < bytes.length; i++) {
            sb.append(String.format("%02X", bytes[i] & 0xff));
        }
        out.appendText(sb.toString());
    }
}
