/*
 * Driver descriptor naming the SQLite JDBC class; createDriver returns a fresh instance of this
 * type.
 */
package ValviTec;

class SqliteJdbcDriver extends JdbcDriverBase {
    public final static String driverClassName="org.sqlite.JDBC";
    public SqliteJdbcDriver() {
    }

    @Override
    public String getDriverClassName() {
        return SqliteJdbcDriver.driverClassName;
    }

    @Override
    protected JdbcDriverBase createDriver() {
        return new SqliteJdbcDriver();
    }
}
