/*
 * Chooses the key store file: a non-empty location is used as the path, and an empty one means
 * .keystore in the user's home directory.
 */
package ValviTec;

import java.io.File;

/**
 * The user's key store, .keystore in the home directory unless a location is given; the store id
 * is its password.
 */
class UserStoreProvider extends StoreProvider {
    @Override
    protected File storeFile(int type, byte[] id, String location) {
        return location.isEmpty() ? new File(System.getProperty("user.home"), ".keystore") : new File(location);
    }
}
