/*
 * Both checks write 0 into the first entry of the result array, so the caller must supply an array
 * with at least one entry.
 */
package ValviTec;

import java.sql.SQLException;

/**
 * Licence check of the driver. This project ships no licence and no key, so no machine key is
 * installed and a connection runs in trial mode (ConnectionInfo.trialMode); a runtime key that is
 * given cannot be verified and is refused.
 */
public class KeyChecker
{
    /**
     * Returns the runtime key installed for this machine, or null when none is installed.
     */
    public static String checkMachineKey(int productId, Class<?> caller, int[] result) {
        result[0] = 0;
        // Always null, because no machine key is ever found.
        return null;
    }

    /**
     * Checks the runtime key given in the connection string. An empty key leaves the connection in
     * trial mode; any other key is rejected.
     */
    public static void checkRuntimeKey(int productId, Class<?> caller, String rtk, int[] result) throws SQLException {
        result[0] = 0;
        // Only a null or empty key passes.
        if (rtk != null && rtk.length() > 0) {
            throw new DriverSQLException("The runtime key is not valid.");
        }
    }
}
