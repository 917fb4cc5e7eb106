/*
 * Subclasses give the driver class name, and createDriver returns a fresh instance of their own
 * kind.
 */
package ValviTec;

/**
 * Names the JDBC driver class of an external database (a local cache or a pass-through
 * database) and makes new instances of itself.
 */
abstract class JdbcDriverBase {
    public abstract String getDriverClassName();

    protected abstract JdbcDriverBase createDriver();
}
