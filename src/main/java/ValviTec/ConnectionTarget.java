/*
 * Accessor contract for a connection's server, catalog, user name, password and timeout, with each
 * setter paired with a getter for the same value.
 */
package ValviTec;

/**
 * A connection whose server, catalog, login and timeout settings can be written and read.
 */
public interface ConnectionTarget
{
    void setServer(String server);
    String getServer();
    void setCatalog(String catalog);
    String getCatalog();
    void setUserName(String userName);
    String getUserName();
    void setPassword(String password);
    String getPassword();
    void setTimeout(int timeout);
    int getTimeout();
}
