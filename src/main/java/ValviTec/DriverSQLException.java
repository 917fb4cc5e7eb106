package ValviTec;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * SQLException raised by the driver's JDBC classes; it carries only the message.
 */
public class DriverSQLException extends SQLException
{
    public DriverSQLException(String message) {
        super(message);
    }

    /** The object as the interface it implements, as Wrapper.unwrap asks. */
    static <T> T unwrap(Object wrapper, Class<T> iface) throws SQLException {
        if (iface.isInstance(wrapper)) return iface.cast(wrapper);
        throw new DriverSQLException("Not a wrapper for " + iface.getName() + ".");
    }

    static SQLException notSupported() {
        return new SQLFeatureNotSupportedException("Feature is not supported.");
    }
}
