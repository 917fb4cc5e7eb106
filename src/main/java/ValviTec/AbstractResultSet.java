package ValviTec;

import java.sql.ResultSet;

/**
 * Base of the result sets that read rows of a table query.
 */
public abstract class AbstractResultSet extends ResultSetBase
{
    /** The result set that holds the rows. */
    public ResultSet unwrap() {
        return this;
    }
}
