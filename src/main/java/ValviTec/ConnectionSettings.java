/*
 * Fields start as empty strings so getConnection can hand them straight to Properties, which
 * rejects null values. The no-argument form reuses the stored user name and password, while the
 * two-argument form lets a caller override them for one connection.
 */
package ValviTec;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A CRM login that is also the driver's DataSource: getConnection opens a connection through the
 * driver with serverUrl as Url, the user as User (after the domain and a backslash when a domain
 * is given), Password and OrganizationName, so they are checked as a connection string's are.
 */
class ConnectionSettings implements CrmDataSource
{
    String userName;
    String password;
    String domain;
    String serverUrl;
    String organizationName;
    
    ConnectionSettings() {
        this.userName = "";
        this.password = "";
        this.domain = "";
        this.serverUrl = "";
        this.organizationName = "";
    }

    /**
     * Seconds; stays zero until setLoginTimeout is called.
     */
    private int loginTimeout;

    public Connection getConnection() throws SQLException {
        return getConnection(userName, password);
    }

    public Connection getConnection(String user, String pass) throws SQLException {
        Properties props = new Properties();
        props.setProperty("Url", serverUrl);
        // With domain CORP and user jo, the User value is CORP\jo; an empty domain sends the user
        // alone.
        props.setProperty("User", domain.isEmpty() ? user : domain + "\\" + user);
        props.setProperty("Password", pass);
        props.setProperty("OrganizationName", organizationName);
        // Only positive values are sent, so zero or a negative value leaves Timeout unset.
        if (loginTimeout > 0) {
            props.setProperty("Timeout", String.valueOf(loginTimeout));
        }
        // The URL carries no settings of its own; every value arrives through props.
        return DriverManager.getConnection("jdbc:crm:", props);
    }

    /** The driver logs to its Logfile setting; no log writer is used. */
    public PrintWriter getLogWriter() throws SQLException { return null; }
    public void setLogWriter(PrintWriter out) throws SQLException { }

    /** Zero leaves the driver's Timeout default. */
    public int getLoginTimeout() throws SQLException { return loginTimeout; }
    public void setLoginTimeout(int seconds) throws SQLException { loginTimeout = seconds; }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("Feature is not supported.");
    }

    /**
     * isWrapperFor is true exactly when this object is an instance of iface; unwrap defers to
     * DriverSQLException.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException { return DriverSQLException.unwrap(this, iface); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
}
