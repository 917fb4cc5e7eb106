/*
 * Mutable per-login state that the server fills and reads while answering one client.
 */
package ValviTec;

import java.util.Vector;

/**
 * What a client logged in with: its user, its current database and the databases it may use.
 */
class SessionInfo
{
  String user = "";
  /**
   * Null until a database is chosen.
   */
  String database;
  /** The TDS version the reply tokens are written in. */
  int protocolVersion = TokenWriter.TDS_72;
  /**
   * Synchronized Vector, final so the list itself is never replaced, only its contents.
   */
  final Vector<String> databases = new Vector<String>();
}
