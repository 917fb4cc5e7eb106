/*
 * Settings are applied one name at a time through setSetting. User, Password and ConnectionString
 * are stored here, while Database and Grant are passed on to the owning connection's database
 * list. getConnectionString later resolves which JDBC URL a database uses.
 */
package ValviTec;

/**
 * The settings of a wire-protocol server that its sessions read: the credentials clients log in
 * with, the JDBC URL queries run through, and the databases it exposes with their grants.
 */
class ServerSettings
{
  private final AbstractCrmConnection server;
  private String user = "";
  private String password = "";
  /**
   * The fallback URL for any database that has no connection string of its own.
   */
  private String connectionString = "jdbc:crm:";

  ServerSettings(AbstractCrmConnection server)
  {
    this.server = server;
  }

  boolean hasSetting(String name)
  {
    // Names match ignoring case; callers should check here first, because setSetting treats every
    // name it does not recognise as a Grant.
    for (String known : new String[] { "User", "Password", "ConnectionString", "Database", "Grant" })
      if (known.equalsIgnoreCase(name))
        return true;
    return false;
  }

  /**
   * Database=name exposes a database; Grant=database:user grants a user access to it.
   */
  void setSetting(String name, String value)
  {
    // Any name other than the first four reaches the grant branch, including misspelled ones.
    if ("User".equalsIgnoreCase(name))
      user = value;
    else if ("Password".equalsIgnoreCase(name))
      password = value;
    else if ("ConnectionString".equalsIgnoreCase(name))
      connectionString = value;
    else if ("Database".equalsIgnoreCase(name))
      server.addDatabase(value, value);
    else
    {
      // The value is split at its first colon, so "sales:alice" grants alice on sales, and
      // "db:a:b" grants the user "a:b".
      int colon = value.indexOf(':');
      DatabaseEntry database = colon < 0 ? null : server.findDatabase(value.substring(0, colon));
      // A value with no colon, or a database not yet added, throws; a Database setting must
      // therefore come before its Grant settings.
      if (database == null)
        throw new CrmException2(ErrorMessages.unknownDatabase(colon < 0 ? value : value.substring(0, colon)));
      database.grant(value.substring(colon + 1));
    }
  }

  /** The user clients must log in as; empty lets any user in. */
  String getUser()
  {
    return user;
  }

  String getPassword()
  {
    return password;
  }

  /** The JDBC URL of a database: its own connection string, else the server's. */
  String getConnectionString(DatabaseEntry database)
  {
    // A null database, or one whose value is null, falls back to the server-wide string.
    return database != null && database.getValue() != null ? database.getValue() : connectionString;
  }
}
