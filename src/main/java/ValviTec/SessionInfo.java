package ValviTec;

import java.util.Vector;

/**
 * What a client logged in with: its user, its current database and the databases it may use.
 */
class SessionInfo
{
  String user = "";
  String database;
  final Vector<String> databases = new Vector<String>();
}
