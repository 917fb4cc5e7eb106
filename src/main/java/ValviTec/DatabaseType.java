/*
 * Supported database kinds, with lookup by constant name.
 */
package ValviTec;

enum DatabaseType {
  MySQL,
  SQLServer,
  Derby,
  Oracle,
  PostgreSQL,
  Generic;

  public static final DatabaseType[] all() {
    return values().clone();
  }
  public static DatabaseType fromName(String name) {
    // Unknown names, or names in the wrong letter case, throw IllegalArgumentException.
    return Enum.valueOf(DatabaseType.class, name);
  }
}
