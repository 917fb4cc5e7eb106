/*
 * The names are fixed at construction, while the connection string and the grants are added later;
 * isGranted scans the grantee list on every call.
 */
package ValviTec;

import java.util.Vector;

/**
 * A database a wire-protocol server exposes: the name clients use, the name on the server, the
 * connection string its queries run on, and the users granted access to it.
 */
class DatabaseEntry
{
  private final String name;
  private final String databaseName;
  private String value;
  private final Vector<String> grantees = new Vector<String>();

  DatabaseEntry(String name, String databaseName)
  {
    this.name = name;
    this.databaseName = databaseName;
  }

  String getName()
  {
    return name;
  }

  String getDatabaseName()
  {
    return databaseName;
  }

  /** The connection string of the database; null until set. */
  String getValue()
  {
    return value;
  }

  void setValue(String value)
  {
    this.value = value;
  }

  void grant(String user)
  {
    grantees.add(user);
  }

  boolean isGranted(String user)
  {
    // Matching ignores case, so a grant to "Admin" admits "admin". Granting one user twice only
    // adds a duplicate that changes nothing.
    for (String grantee : grantees)
      if (grantee.equalsIgnoreCase(user))
        return true;
    return false;
  }
}
