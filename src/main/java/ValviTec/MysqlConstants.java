/*
 * Holds the numeric codes and names used with the MySQL client/server protocol: column type codes,
 * authentication plugin names, client capability flags, server status flags and command codes,
 * plus the largest accepted packet size. Capability and status values are single bits, combined
 * with OR and tested with AND. Three small helpers check that a packet header has at least four
 * bytes, read and range-check the packet length, and wrap a value in single quotes.
 */
package ValviTec;

class MysqlConstants
{
  /**
   * Upper bound for readPacketSize: 1073741824 is 2^30 bytes, 1 GiB; the field is not final, so it
   * can be reassigned at run time.
   */
  public static long MAX_PACKET_SIZE = 1073741824L;
  /**
   * Column type codes 0 to 19 as carried in result set column definitions.
   */
  public static final int MYSQL_TYPE_DECIMAL = 0;
  public static final int MYSQL_TYPE_TINY = 1;
  public static final int MYSQL_TYPE_SHORT = 2;
  public static final int MYSQL_TYPE_LONG = 3;
  public static final int MYSQL_TYPE_FLOAT = 4;
  public static final int MYSQL_TYPE_DOUBLE = 5;
  public static final int MYSQL_TYPE_NULL = 6;
  public static final int MYSQL_TYPE_TIMESTAMP = 7;
  public static final int MYSQL_TYPE_LONGLONG = 8;
  public static final int MYSQL_TYPE_INT24 = 9;
  public static final int MYSQL_TYPE_DATE = 10;
  public static final int MYSQL_TYPE_TIME = 11;
  public static final int MYSQL_TYPE_DATETIME = 12;
  public static final int MYSQL_TYPE_YEAR = 13;
  public static final int MYSQL_TYPE_NEWDATE = 14;
  public static final int MYSQL_TYPE_VARCHAR = 15;
  public static final int MYSQL_TYPE_BIT = 16;
  public static final int MYSQL_TYPE_TIMESTAMP2 = 17;
  public static final int MYSQL_TYPE_DATETIME2 = 18;
  public static final int MYSQL_TYPE_TIME2 = 19;

  /**
   * Named reserved codes filling 20 through 28.
   */
  public static final int MYSQL_TYPE_RESERVED_20 = 20;
  public static final int MYSQL_TYPE_RESERVED_21 = 21;
  public static final int MYSQL_TYPE_RESERVED_22 = 22;
  public static final int MYSQL_TYPE_RESERVED_23 = 23;
  public static final int MYSQL_TYPE_RESERVED_24 = 24;
  public static final int MYSQL_TYPE_RESERVED_25 = 25;
  public static final int MYSQL_TYPE_RESERVED_26 = 26;
  public static final int MYSQL_TYPE_RESERVED_27 = 27;
  public static final int MYSQL_TYPE_RESERVED_28 = 28;

  /**
   * Authentication plugin names exchanged with the server during the handshake.
   */
  public static String NATIVE_PASSWORD_PLUGIN = "mysql_native_password";
  public static String CLEAR_PASSWORD_PLUGIN = "mysql_clear_password";
  public static String OLD_PASSWORD_PLUGIN = "mysql_old_password";
  public static String WINDOWS_AUTH_PLUGIN = "authentication_windows_client";
  public static String TEST_AUTH_PLUGIN = "auth_test_plugin";

  /**
   * Client capability bits, each a distinct power of two from 1 to 2097152 (2^21); for example
   * CLIENT_PROTOCOL_41 | CLIENT_SECURE_CONNECTION gives 512 + 32768 = 33280.
   */
  public static final int CLIENT_LONG_PASSWORD = 1;

  public static final int CLIENT_FOUND_ROWS = 2;

  public static final int CLIENT_LONG_FLAG = 4;

  public static final int CLIENT_CONNECT_WITH_DB = 8;

  public static final int CLIENT_NO_SCHEMA = 16;

  public static final int CLIENT_COMPRESS = 32;

  public static final int CLIENT_ODBC = 64;

  public static final int CLIENT_LOCAL_FILES = 128;

  public static final int CLIENT_IGNORE_SPACE = 256;

  public static final int CLIENT_PROTOCOL_41 = 512;

  public static final int CLIENT_INTERACTIVE = 1024;

  public static final int CLIENT_SSL = 2048;

  public static final int CLIENT_IGNORE_SIGPIPE = 4096;

  public static final int CLIENT_TRANSACTIONS = 8192;

  public static final int CLIENT_RESERVED = 16384;

  public static final int CLIENT_SECURE_CONNECTION = 32768;

  public static final int CLIENT_MULTI_STATEMENTS = 65536;

  public static final int CLIENT_MULTI_RESULTS = 131072;

  public static final int CLIENT_PS_MULTI_RESULTS = 262144;

  public static final int CLIENT_PLUGIN_AUTH = 524288;

  public static final int CLIENT_CONNECT_ATTRS = 1048576;

  public static final int CLIENT_PLUGIN_AUTH_LENENC = 2097152;

  /**
   * Server status bits; for example a status of 3 means a transaction is open and autocommit is
   * on.
   */
  public static final int SERVER_STATUS_IN_TRANS = 1;

  public static final int SERVER_STATUS_AUTOCOMMIT = 2;

  public static final int SERVER_MORE_RESULTS_EXISTS = 8;

  public static final short SERVER_QUERY_NO_GOOD_INDEX_USED = 16;

  public static final int SERVER_QUERY_NO_INDEX_USED = 32;

  public static final int SERVER_STATUS_CURSOR_EXISTS = 64;

  public static final int SERVER_STATUS_LAST_ROW_SENT = 128;

  public static final int SERVER_STATUS_DB_DROPPED = 256;

  public static final int SERVER_STATUS_NO_BACKSLASH_ESCAPES = 512;

  public static final int SERVER_STATUS_METADATA_CHANGED = 1024;

  public static final int SERVER_QUERY_WAS_SLOW = 2048;

  public static final int SERVER_PS_OUT_PARAMS = 4096;

  /**
   * Command codes sent as the first byte of a command packet, numbered 0 to 19 in sequence.
   */
  public static final int COM_SLEEP = 0;

  public static final int COM_QUIT = 1;

  public static final int COM_INIT_DB = 2;

  public static final int COM_QUERY = 3;

  public static final int COM_FIELD_LIST = 4;

  public static final int COM_CREATE_DB = 5;

  public static final int COM_DROP_DB = 6;

  public static final int COM_REFRESH = 7;

  public static final int COM_SHUTDOWN = 8;

  public static final int COM_STATISTICS = 9;

  public static final int COM_PROCESS_INFO = 10;

  public static final int COM_CONNECT = 11;

  public static final int COM_PROCESS_KILL = 12;

  public static final int COM_DEBUG = 13;

  public static final int COM_PING = 14;

  public static final int COM_TIME = 15;

  public static final int COM_DELAYED_INSERT = 16;

  public static final int COM_CHANGE_USER = 17;

  public static final int COM_BINLOG_DUMP = 18;

  public static final int COM_TABLE_DUMP = 19;

  /**
   * Type codes at the top of the byte range, 246 to 255, for new decimals, enums, sets, blobs,
   * strings and geometry.
   */
  public static final int NEWDECIMAL_TYPE = 246;

  public static final int ENUM_TYPE = 247;

  public static final int SET_TYPE = 248;

  public static final int TINY_BLOB_TYPE = 249;

  public static final int MEDIUM_BLOB_TYPE = 250;

  public static final int LONG_BLOB_TYPE = 251;

  public static final int BLOB_TYPE = 252;

  public static final int VAR_STRING_TYPE = 253;

  public static final int STRING_TYPE = 254;
  public static final int GEOMETRY_TYPE = 255;
  /**
   * Protocol version number a server sends in its initial handshake.
   */
  public static final int MYSQL_PROTOCOL_VERSION = 10;

  /**
   * Checks only that a header exists and has four or more bytes, the size of a MySQL packet header
   * (three length bytes and a sequence number); the content is not inspected.
   */
  public static void validatePacketHeader(byte[] header) throws ConnectorException
  {
    if (header == null || header.length < 4)
      throw new ConnectorException("mysql", MessageResources.format("Invalid packet header."));
  }

  public static int readPacketSize(byte[] header) throws ConnectorException
  {
    ByteReader reader = new ByteReader(header);
    try
    {
      int packetsize = reader.readSize();
      // Accepts sizes from 1 to MAX_PACKET_SIZE; for example 0 or 1073741825 are rejected.
      if (packetsize <= 0 || packetsize > MAX_PACKET_SIZE)
        throw MessageResources.createException("mysql", "Invalid packet size.", new Object[0]);
      return packetsize;
    }
    catch (Exception e)
    {
      // Failures while reading the size are rethrown as Invalid packet size under the mysql tag,
      // with the cause's message appended.
      throw MessageResources.createException("mysql", MessageResources.format("Invalid packet size.") + SqlErrorInfo.getExceptionMessage(e), new Object[0]);
    }
  }

  public static String quote(String value)
  {
    // Adds single quotes around the value and nothing else; a null value gives 'null'.
    return "'" + value + "'";
  }


}
