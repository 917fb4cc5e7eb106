/*
 * Takes the store file straight from the location and ignores the type and id arguments.
 */
package ValviTec;

import java.io.File;

/**
 * A key store in a file (PKCS#12 or JKS) at the store location; the store id is its password.
 */
class FileStoreProvider extends StoreProvider {
    @Override
    protected File storeFile(int type, byte[] id, String location) {
        return new File(location);
    }
}
