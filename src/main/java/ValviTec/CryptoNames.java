/*
 * Compares algorithm names ignoring case; a null first name never matches, and a null second name
 * compares unequal.
 */
package ValviTec;

class CryptoNames {
    /** Whether two algorithm names are the same, ignoring case. */
    static boolean matches(String name, String other) {
        return name != null && name.equalsIgnoreCase(other);
    }
}
