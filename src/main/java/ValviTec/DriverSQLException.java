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

    static SQLException notSupported() {
        return new SQLFeatureNotSupportedException("Feature is not supported.");
    }
}
