/*
 * Plain bundle of per-server values that dispatch reads directly; the protocol version starts at
 * TDS 7.2 until set.
 */
package ValviTec;

/**
 * What request dispatch reads of its server: the settings, the database used when a name has
 * none, the TDS version, the table types listed when a client names none, and the catalog of the
 * stored procedures.
 */
class ServerContext
{
  ServerSettings settings;
  String defaultDatabase;
  int protocolVersion = TokenWriter.TDS_72;
  String[] metadataOptions;
  String procedureCatalog;
}
