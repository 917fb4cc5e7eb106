/*
 * A StoreProvider whose file defaults to the runtime's cacerts and whose password falls back to
 * the usual default when the id gives none.
 */
package ValviTec;

import java.io.File;

/**
 * The Java runtime's trusted certificates (lib/security/cacerts) unless a location is given; the
 * store id is its password, "changeit" when none is given.
 */
class SystemStoreProvider extends StoreProvider {
    @Override
    protected File storeFile(int type, byte[] id, String location) {
        // Any non-empty location is used as the file path instead.
        return location.isEmpty() ? new File(System.getProperty("java.home"), "lib/security/cacerts") : new File(location);
    }

    @Override
    protected char[] storePassword(int type, byte[] id, String location) {
        char[] pw = super.storePassword(type, id, location);
        return pw != null ? pw : "changeit".toCharArray();
    }
}
