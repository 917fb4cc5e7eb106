/*
 * The part of a client connection that command handlers need, plus prepareText as a shared
 * default.
 */
package ValviTec;

/**
 * What request dispatch uses of a client connection: sending reply packets and opening the
 * connection to a database.
 */
interface ConnectionHandle
{
  ConnectionInfo openStream(String databaseName) throws Exception;

  SessionInfo getSession();

  /** Sends the bytes as packets of the type, more to follow. */
  void sendPacket(short type, byte[] b, int length);

  /** Sends the bytes as the last packets of the reply; false when the client is gone. */
  boolean trySendPacket(short type, byte[] b, int length);

  boolean hasChannel();

  /** The command's text, read as the client sent it (extended: with what it refers to). */
  String readValue(CommandSpec spec, boolean extended) throws CodedException;

  /** The text as one statement the database runs: without the batch's closing semicolon. */
  default String prepareText(String text)
  {
    // Trims, then removes at most one final semicolon. "SELECT 1;  " becomes "SELECT 1", while
    // "SELECT 1;;" keeps one semicolon.
    return text.trim().replaceFirst(";$", "");
  }
}
