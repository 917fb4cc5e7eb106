package ValviTec;

import java.sql.SQLException;

/**
 * SQLException raised by the driver's JDBC classes; it carries only the message.
 */
public class DriverSQLException extends SQLException
{
    public DriverSQLException(String message) {
        super(message);
    }
}
