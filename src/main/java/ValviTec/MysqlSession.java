/*
 * Serves one MySQL-protocol client connection. opened sends the greeting with a random 20-byte
 * salt, and process buffers incoming bytes into whole packets for handle. Until the password check
 * passes, every packet goes to login; afterwards handle dispatches quit, ping, init-db and query
 * commands. query answers SET, USE, SHOW and variable-only SELECT statements itself and passes
 * every other statement to JDBC through runStatement. All replies go through send, which stamps
 * each packet with the sequence counter that process sets from the last incoming header; the user
 * and the selected database are per-session state read by the query paths.
 */
package ValviTec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One client of the MySQL-protocol server: the handshake and mysql_native_password login, then
 * the text-protocol commands. Queries run through the JDBC URL of the selected database; the
 * server's own SHOW and SELECT @@variable statements are answered here.
 */
class MysqlSession extends ClientSession
{
  static final String SERVER_VERSION = "5.7.44-crm";
  private static final int UTF8_COLLATION = 33;
  private static final int BINARY_COLLATION = 63;
  private static final int CODE_PAGE = 65001;
  /** A DATETIME value as the text protocol sends it, in the server's time zone (system_time_zone UTC). */
  private static final java.time.format.DateTimeFormatter DATETIME = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(java.time.ZoneOffset.UTC);
  /**
   * Advertised in the greeting, with the low 16 bits and the high 16 bits written in separate
   * fields.
   */
  private static final int CAPABILITIES = MysqlConstants.CLIENT_LONG_PASSWORD | MysqlConstants.CLIENT_FOUND_ROWS
      | MysqlConstants.CLIENT_LONG_FLAG | MysqlConstants.CLIENT_CONNECT_WITH_DB | MysqlConstants.CLIENT_PROTOCOL_41
      | MysqlConstants.CLIENT_TRANSACTIONS | MysqlConstants.CLIENT_SECURE_CONNECTION | MysqlConstants.CLIENT_PLUGIN_AUTH
      | MysqlConstants.CLIENT_PLUGIN_AUTH_LENENC;
  private static final Map<String, String> VARIABLES = new HashMap<String, String>();
  static
  {
    // Read two at a time: the name at an even index and its value at the next one.
    String[] pairs = { "auto_increment_increment", "1", "character_set_client", "utf8mb4",
        "character_set_connection", "utf8mb4", "character_set_results", "utf8mb4", "character_set_server", "utf8mb4",
        "collation_server", "utf8mb4_general_ci", "collation_connection", "utf8mb4_general_ci", "init_connect", "",
        "interactive_timeout", "28800", "license", "GPL", "lower_case_table_names", "1", "max_allowed_packet",
        "16777216", "net_write_timeout", "60", "performance_schema", "0", "query_cache_size", "0",
        "query_cache_type", "OFF", "sql_mode", "", "system_time_zone", "UTC", "time_zone", "SYSTEM",
        "transaction_isolation", "READ-COMMITTED", "tx_isolation", "READ-COMMITTED", "transaction_read_only", "0",
        "tx_read_only", "0", "wait_timeout", "28800", "autocommit", "1", "version", SERVER_VERSION,
        "version_comment", "CRM wire-protocol server" };
    for (int i = 0; i < pairs.length; i += 2)
      VARIABLES.put(pairs[i], pairs[i + 1]);
  }
  /**
   * Group 1 is FULL, group 2 the database after FROM or IN, and group 3 the LIKE pattern;
   * matches() requires the whole statement to fit.
   */
  private static final Pattern SHOW_TABLES = Pattern.compile(
      "SHOW\\s+(FULL\\s+)?TABLES(?:\\s+(?:FROM|IN)\\s+`?([^`\\s]+)`?)?(?:\\s+LIKE\\s+'([^']*)')?", Pattern.CASE_INSENSITIVE);
  private static final Pattern USE = Pattern.compile("USE\\s+`?([^`\\s;]+)`?", Pattern.CASE_INSENSITIVE);
  private static final Pattern SELECT_ITEM = Pattern.compile(
      "(@@(?:session\\.|global\\.|local\\.)?(\\w+)|DATABASE\\(\\)|SCHEMA\\(\\)|(?:CURRENT_)?USER\\(\\)|VERSION\\(\\)|CONNECTION_ID\\(\\))(?:\\s+AS\\s+`?(\\w+)`?)?",
      Pattern.CASE_INSENSITIVE);
  /**
   * Shared by all sessions and advanced only under the class lock in the constructor.
   */
  private static int nextThreadId = 1;

  /**
   * Bytes received that do not yet form a whole packet.
   */
  private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
  /**
   * Challenge for the password check: the greeting carries bytes 0-7 and 8-19, an auth switch
   * sends all 20, and login checks the scramble against the same array.
   */
  private final byte[] salt = new byte[20];
  private final int threadId;
  /**
   * Sequence number of the next packet sent; process sets it from each client header and send
   * increments it.
   */
  private int sequence;
  /**
   * Once set, the next packet is taken as a bare scramble, not as a handshake response.
   */
  private boolean authSwitched;
  private boolean loggedIn;
  private String user = "";
  /**
   * Null until the handshake or a USE names a database; SHOW TABLES and runStatement use it as the
   * default.
   */
  private String database;

  MysqlSession(AbstractCrmConnection server, Socket socket, String addr)
  {
    super(server, socket, addr);
    SecureRandom random = new SecureRandom();
    // Each byte lies between 33 and 126, so no salt byte is zero.
    for (int i = 0; i < salt.length; i++)
      salt[i] = (byte) (33 + random.nextInt(94));
    synchronized (MysqlSession.class)
    {
      // The lock is on the class because the counter is static, so concurrent sessions get
      // distinct ids starting at 1.
      threadId = nextThreadId++;
    }
  }

  /** Sends the protocol-10 greeting that opens every connection. */
  @Override
  protected void opened() throws IOException
  {
    // Greeting layout: protocol version, server version, thread id, first salt part, filler, low
    // capabilities, collation, status, high capabilities, auth data length, reserved zeros, second
    // salt part and plugin name.
    BinaryWriter w = new BinaryWriter();
    w.writeByte(MysqlConstants.MYSQL_PROTOCOL_VERSION);
    w.writeNullTerminated(SERVER_VERSION, null);
    w.writeInt(threadId);
    w.writeBytes(java.util.Arrays.copyOfRange(salt, 0, 8));
    w.writeByte(0);
    w.writeShort(CAPABILITIES & 0xFFFF);
    w.writeByte(UTF8_COLLATION);
    w.writeShort(MysqlConstants.SERVER_STATUS_AUTOCOMMIT);
    w.writeShort(CAPABILITIES >>> 16);
    // 21 is the 20 salt bytes plus the zero written after the second part.
    w.writeByte(salt.length + 1);
    w.writeBytes(new byte[10]);
    w.writeBytes(java.util.Arrays.copyOfRange(salt, 8, 20));
    w.writeByte(0);
    w.writeNullTerminated(MysqlConstants.NATIVE_PASSWORD_PLUGIN, null);
    // The greeting opens the exchange with sequence 0, so the client's reply carries 1.
    sequence = 0;
    send(w);
  }

  /** Collects the data received until whole packets are in, and answers each. */
  @Override
  protected void process(byte[] data) throws Exception
  {
    // Fragments are joined with earlier leftovers before any header is read.
    pending.write(data);
    byte[] all = pending.toByteArray();
    int offset = 0;
    while (all.length - offset >= 4)
    {
      byte[] header = java.util.Arrays.copyOfRange(all, offset, offset + 4);
      MysqlConstants.validatePacketHeader(header);
      int size = MysqlConstants.readPacketSize(header);
      // An incomplete packet stops the loop, e.g. a header announcing 20 bytes with only 10
      // received waits for more data.
      if (all.length - offset - 4 < size)
        break;
      // Replies continue from the client's sequence number plus one.
      sequence = (header[3] & 0xFF) + 1;
      handle(java.util.Arrays.copyOfRange(all, offset + 4, offset + 4 + size));
      offset += 4 + size;
    }
    // Only the unconsumed tail is kept for the next call.
    pending.reset();
    pending.write(all, offset, all.length - offset);
  }

  private void handle(byte[] packet) throws Exception
  {
    // Before login every packet is a login step, and command bytes are not examined.
    if (!loggedIn)
    {
      login(packet);
      return;
    }
    // After login the first byte selects the command and the remaining bytes are its argument.
    switch (packet[0])
    {
      case MysqlConstants.COM_QUIT:
        close();
        break;
      case MysqlConstants.COM_PING:
        sendOk(0, "ping");
        break;
      case MysqlConstants.COM_INIT_DB:
        useDatabase(new String(packet, 1, packet.length - 1, StandardCharsets.UTF_8));
        break;
      case MysqlConstants.COM_QUERY:
        String sql = new String(packet, 1, packet.length - 1, StandardCharsets.UTF_8);
        server.logMessage(connectionId, 0, sql);
        query(sql);
        break;
      default:
        // Unsupported commands get an error reply, and the session stays open.
        sendError(SqlErrorInfo.unsupportedFeature.withMessage("Command " + packet[0] + " is not supported."));
    }
  }

  /** Reads the handshake response (or the reply to an auth switch) and checks the password. */
  private void login(byte[] packet) throws Exception
  {
    byte[] scramble;
    if (authSwitched)
    {
      scramble = packet;
    }
    else
    {
      // The capability flags are the first four bytes, little-endian.
      int capabilities = (int) littleEndian(packet, 0, 4);
      // A one-element array lets the read helpers advance a shared position; the user name starts
      // at byte 32, after the fixed-size handshake fields.
      int[] pos = { 32 };
      user = readNullTerminated(packet, pos);
      int length;
      // The scramble length is length-encoded when the client sets CLIENT_PLUGIN_AUTH_LENENC,
      // otherwise it is a single byte.
      if ((capabilities & MysqlConstants.CLIENT_PLUGIN_AUTH_LENENC) != 0)
        length = (int) readVarLong(packet, pos);
      else
        length = packet[pos[0]++] & 0xFF;
      scramble = java.util.Arrays.copyOfRange(packet, pos[0], pos[0] + length);
      pos[0] += length;
      String requested = null;
      // A database is read only when the flag is set and bytes remain; an empty name leaves
      // database unchanged.
      if ((capabilities & MysqlConstants.CLIENT_CONNECT_WITH_DB) != 0 && pos[0] < packet.length)
        requested = readNullTerminated(packet, pos);
      if (requested != null && requested.length() > 0)
        database = requested;
      // A client that names no plugin is treated as using the native password method.
      String plugin = (capabilities & MysqlConstants.CLIENT_PLUGIN_AUTH) != 0 && pos[0] < packet.length
          ? readNullTerminated(packet, pos) : MysqlConstants.NATIVE_PASSWORD_PLUGIN;
      // Any other plugin triggers an auth switch, and the client's next packet is handled through
      // the authSwitched branch.
      if (!MysqlConstants.NATIVE_PASSWORD_PLUGIN.equals(plugin))
      {
        // Ask the client to answer the same challenge with the native password method.
        authSwitched = true;
        BinaryWriter w = new BinaryWriter();
        w.writeByte(0xFE);
        w.writeNullTerminated(MysqlConstants.NATIVE_PASSWORD_PLUGIN, null);
        w.writeBytes(salt);
        w.writeByte(0);
        send(w);
        return;
      }
    }
    ServerSettings settings = server.getSettings();
    // A non-empty configured user requires both the name and the scramble to match, compared in
    // full by MessageDigest.isEqual; an empty configured user lets every login through.
    if (settings.getUser().length() > 0 && !(settings.getUser().equals(user)
        && MessageDigest.isEqual(scramble, nativePassword(settings.getPassword(), salt))))
    {
      sendError(SqlErrorInfo.authFailure.withMessage("Access denied for user '" + user + "'"));
      close();
      return;
    }
    // A requested database must be visible to this user, or the login fails and the connection
    // closes.
    if (database != null && findDatabase(database) == null)
    {
      sendError(SqlErrorInfo.invalidSchema.withMessage(ErrorMessages.unknownDatabase(database)));
      close();
      return;
    }
    // loggedIn is set only after both checks pass; the OK packet ends the handshake.
    loggedIn = true;
    sendOk(0, "login");
  }

  /** SHA1(password) XOR SHA1(salt + SHA1(SHA1(password))); empty for an empty password. */
  static byte[] nativePassword(String password, byte[] salt) throws Exception
  {
    // An empty password gives an empty scramble, which matches a client that sends none.
    if (password.length() == 0)
      return new byte[0];
    MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
    // MessageDigest.digest resets the instance, so the same sha1 object is reused for each stage.
    byte[] stage1 = sha1.digest(password.getBytes(StandardCharsets.UTF_8));
    byte[] stage2 = sha1.digest(stage1);
    // These two lines hash the salt followed by stage2.
    sha1.update(salt);
    byte[] result = sha1.digest(stage2);
    // The XOR with stage1 gives the 20-byte value the client is expected to send.
    for (int i = 0; i < result.length; i++)
      result[i] ^= stage1[i];
    return result;
  }

  /** The exposed database of the name that the user may use (under EnableGrant, one granted to the user); null when none. */
  private DatabaseEntry findDatabase(String name)
  {
    // When no user is known, "-" is passed in place of an empty name.
    for (DatabaseEntry entry : server.listDatabases(user.length() > 0 ? user : "-"))
      if (entry.getName().equalsIgnoreCase(name))
        return entry;
    return null;
  }

  private void useDatabase(String name) throws IOException
  {
    // The name is trimmed and matched without regard to case, and database takes the entry's own
    // spelling.
    DatabaseEntry entry = findDatabase(name.trim());
    if (entry == null)
    {
      sendError(SqlErrorInfo.invalidSchema.withMessage(ErrorMessages.unknownDatabase(name.trim())));
      return;
    }
    database = entry.getName();
    // The server is told of the change so it can track this connection's current database.
    server.onVariableChanged(connectionId, "database", database);
    sendOk(0, "use");
  }

  private void query(String sql) throws IOException
  {
    String text = sql.replaceAll("(?s)/\\*.*?\\*/", "").trim();
    if (text.endsWith(";"))
      text = text.substring(0, text.length() - 1).trim();
    String upper = text.toUpperCase();
    Matcher m;
    try
    {
      // Any SET statement is acknowledged with OK and changes nothing.
      if (upper.startsWith("SET "))
      {
        sendOk(0, "set");
      }
      else if ((m = USE.matcher(text)).matches())
      {
        useDatabase(m.group(1));
      }
      else if (upper.equals("SHOW DATABASES") || upper.equals("SHOW SCHEMAS"))
      {
        List<Object[]> rows = new ArrayList<Object[]>();
        for (DatabaseEntry entry : server.listDatabases(user))
          rows.add(new Object[] { entry.getName() });
        sendRows(new String[] { "Database" }, rows);
      }
      else if ((m = SHOW_TABLES.matcher(text)).matches())
      {
        // A FROM or IN name takes precedence over the current database; with neither, showTables
        // reports that no database is selected.
        showTables(m.group(1) != null, m.group(2) != null ? m.group(2) : database, m.group(3));
      }
      else if (!selectVariables(text))
      {
        // Reached only when the text is not a SELECT made entirely of variables and session
        // functions.
        runStatement(text);
      }
    }
    catch (SQLException e)
    {
      // An SQLException from any branch becomes an error reply, and the session continues;
      // IOException is not caught here.
      sendError(SqlErrorInfo.syntaxError.withMessage(CrmException2.messageOf(e)));
    }
  }

  /** Answers a SELECT of server variables and session functions only; false for any other. */
  private boolean selectVariables(String text) throws IOException
  {
    if (!text.toUpperCase().startsWith("SELECT "))
      return false;
    // Drops "SELECT " and a trailing LIMIT n, so "SELECT @@version_comment LIMIT 1" leaves
    // "@@version_comment".
    String list = text.substring(7).replaceAll("(?i)\\s+LIMIT\\s+\\d+$", "").trim();
    List<String> names = new ArrayList<String>();
    List<Object> values = new ArrayList<Object>();
    // Items are split at commas; if any item fails to match, false is returned and the statement
    // goes to JDBC instead.
    for (String item : list.split(","))
    {
      Matcher m = SELECT_ITEM.matcher(item.trim());
      if (!m.matches())
        return false;
      String expression = m.group(1).toUpperCase();
      Object value;
      // Checked in order: @@ variables, then DATABASE/SCHEMA, then anything containing USER, then
      // VERSION, and CONNECTION_ID falls through to threadId.
      if (m.group(2) != null)
        value = VARIABLES.get(m.group(2).toLowerCase());
      else if (expression.startsWith("DATABASE") || expression.startsWith("SCHEMA"))
        value = database;
      else if (expression.contains("USER"))
        value = user + "@" + socket.getInetAddress().getHostAddress();
      else if (expression.startsWith("VERSION"))
        value = SERVER_VERSION;
      else
        value = threadId;
      // The column is named by its alias, or otherwise by the item text itself.
      names.add(m.group(3) != null ? m.group(3) : item.trim());
      values.add(value);
    }
    List<Object[]> rows = new ArrayList<Object[]>();
    // Always exactly one row.
    rows.add(values.toArray());
    sendRows(names.toArray(new String[0]), rows);
    return true;
  }

  private void showTables(boolean full, String name, String pattern) throws IOException, SQLException
  {
    // A null name reports that no database is selected, and a name the user cannot see is reported
    // as unknown.
    DatabaseEntry entry = name == null ? null : findDatabase(name);
    if (entry == null)
    {
      sendError(SqlErrorInfo.invalidSchema.withMessage(
          name == null ? ErrorMessages.NoDatabaseSelected : ErrorMessages.unknownDatabase(name)));
      return;
    }
    List<Object[]> rows = new ArrayList<Object[]>();
    // The LIKE pattern becomes the JDBC table-name pattern, with "%" matching all tables when none
    // is given.
    try (ResultSet rs = connection(entry).getMetaData().getTables(null, null, pattern == null ? "%" : pattern, null))
    {
      while (rs.next())
        rows.add(full ? new Object[] { rs.getString("TABLE_NAME"), rs.getString("TABLE_TYPE") }
            : new Object[] { rs.getString("TABLE_NAME") });
    }
    // The column is named "Tables_in_" followed by the entry's own name.
    String column = "Tables_in_" + entry.getName();
    sendRows(full ? new String[] { column, "Table_type" } : new String[] { column }, rows);
  }

  /** Runs the statement through JDBC and sends its rows, or an OK with the rows it changed. */
  private void runStatement(String sql) throws IOException, SQLException
  {
    // entry is null when no database is selected or the selected one is no longer visible to the
    // user.
    DatabaseEntry entry = database == null ? null : findDatabase(database);
    try (Statement statement = connection(entry).createStatement())
    {
      // A false result means no result set, so the OK reply carries the update count.
      if (!statement.execute(sql))
      {
        sendOk(statement.getUpdateCount(), null);
        return;
      }
      try (ResultSet rs = statement.getResultSet())
      {
        sendResultSet(rs);
      }
    }
  }

  private void sendResultSet(ResultSet rs) throws IOException, SQLException
  {
    // Order sent: column count, one definition per column, EOF, one packet per row, EOF.
    ResultSetMetaData meta = rs.getMetaData();
    int count = meta.getColumnCount();
    BinaryWriter w = new BinaryWriter();
    w.writeVarLong(count);
    send(w);
    for (int i = 1; i <= count; i++)
      sendColumn(meta.getTableName(i), meta.getColumnLabel(i), meta.getColumnName(i), wireType(meta.getColumnType(i)),
          meta.getColumnDisplaySize(i), meta.getScale(i));
    sendEof();
    RawResponse raw = new RawResponse();
    while (rs.next())
    {
      w = new BinaryWriter();
      StringBuilder line = new StringBuilder();
      for (int i = 1; i <= count; i++)
      {
        int type = meta.getColumnType(i);
        // Date-time columns are read as Timestamp and printed in UTC, e.g. "2024-01-05 13:00:00".
        java.sql.Timestamp time = wireType(type) == MysqlConstants.MYSQL_TYPE_DATETIME ? rs.getTimestamp(i) : null;
        String value = time != null ? DATETIME.format(time.toInstant())
            : type == Types.BOOLEAN || type == Types.BIT ? (rs.getBoolean(i) ? "1" : "0") : rs.getString(i);
        // wasNull refers to the getter called just before it for this column.
        if (rs.wasNull())
          w.writeNull();
        else
          w.writeString(value, CODE_PAGE);
        // The logged line is tab-separated and shows a null value as "null".
        line.append(i > 1 ? "\t" : "").append(value);
      }
      send(w);
      raw.addLine(line.toString());
    }
    sendEof();
    server.logResponse(connectionId, raw);
  }

  /**
   * Sends a result set from in-memory values, typing every column as a VAR_STRING of length 255
   * and sending each value's toString text or NULL.
   */
  private void sendRows(String[] columns, List<Object[]> rows) throws IOException
  {
    BinaryWriter w = new BinaryWriter();
    w.writeVarLong(columns.length);
    send(w);
    for (String column : columns)
      sendColumn("", column, column, MysqlConstants.VAR_STRING_TYPE, 255, 0);
    sendEof();
    RawResponse raw = new RawResponse();
    for (Object[] row : rows)
    {
      w = new BinaryWriter();
      StringBuilder line = new StringBuilder();
      for (Object value : row)
      {
        if (value == null)
          w.writeNull();
        else
          w.writeString(value.toString(), CODE_PAGE);
        line.append(line.length() > 0 ? "\t" : "").append(value);
      }
      send(w);
      raw.addLine(line.toString());
    }
    sendEof();
    server.logResponse(connectionId, raw);
  }

  private void sendColumn(String table, String label, String name, int type, int length, int decimals) throws IOException
  {
    BinaryWriter w = new BinaryWriter();
    // Column definition fields: catalog "def", schema, table, original table, label and name.
    w.writeString("def", CODE_PAGE);
    w.writeString(database == null ? "" : database, CODE_PAGE);
    w.writeString(table == null ? "" : table, CODE_PAGE);
    w.writeString(table == null ? "" : table, CODE_PAGE);
    w.writeString(label, CODE_PAGE);
    w.writeString(name, CODE_PAGE);
    // 12 is the length of the fixed-size fields that follow.
    w.writeVarLong(12);
    boolean text = type == MysqlConstants.VAR_STRING_TYPE || type == MysqlConstants.BLOB_TYPE;
    // Only VAR_STRING columns get UTF8_COLLATION; blob and non-text columns get BINARY_COLLATION.
    w.writeShort(text && type != MysqlConstants.BLOB_TYPE ? UTF8_COLLATION : BINARY_COLLATION);
    // A negative display size is sent as 0, and decimals are clamped to the range 0 to 31.
    w.writeInt(Math.max(length, 0));
    w.writeByte(type);
    w.writeShort(0);
    w.writeByte(Math.max(0, Math.min(decimals, 31)));
    w.writeShort(0);
    send(w);
  }

  /** The MySQL column type of a JDBC type; text for any other. */
  static int wireType(int jdbcType)
  {
    switch (jdbcType)
    {
      case Types.BIT: case Types.BOOLEAN: case Types.TINYINT: return MysqlConstants.MYSQL_TYPE_TINY;
      case Types.SMALLINT: return MysqlConstants.MYSQL_TYPE_SHORT;
      case Types.INTEGER: return MysqlConstants.MYSQL_TYPE_LONG;
      case Types.BIGINT: return MysqlConstants.MYSQL_TYPE_LONGLONG;
      case Types.REAL: return MysqlConstants.MYSQL_TYPE_FLOAT;
      case Types.FLOAT: case Types.DOUBLE: return MysqlConstants.MYSQL_TYPE_DOUBLE;
      case Types.DECIMAL: case Types.NUMERIC: return MysqlConstants.NEWDECIMAL_TYPE;
      case Types.DATE: return MysqlConstants.MYSQL_TYPE_DATE;
      case Types.TIME: return MysqlConstants.MYSQL_TYPE_TIME;
      case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return MysqlConstants.MYSQL_TYPE_DATETIME;
      case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return MysqlConstants.BLOB_TYPE;
      default: return MysqlConstants.VAR_STRING_TYPE;
    }
  }

  private void sendOk(long affectedRows, String command) throws IOException
  {
    BinaryWriter w = new BinaryWriter();
    // OK layout: header 0, affected rows, last insert id 0, status flags and 0 warnings.
    w.writeByte(0);
    // A negative count, such as the -1 JDBC update count, is sent as 0.
    w.writeVarLong(Math.max(affectedRows, 0));
    w.writeVarLong(0);
    w.writeShort(MysqlConstants.SERVER_STATUS_AUTOCOMMIT);
    w.writeShort(0);
    send(w);
    // A null command logs the affected-row count; otherwise the command name is logged.
    server.logResponse(connectionId, command == null ? new UpdateResult(affectedRows) : new CommandResult(command));
  }

  private void sendEof() throws IOException
  {
    BinaryWriter w = new BinaryWriter();
    // EOF layout: 0xFE, 0 warnings and status flags.
    w.writeByte(0xFE);
    w.writeShort(0);
    w.writeShort(MysqlConstants.SERVER_STATUS_AUTOCOMMIT);
    send(w);
  }

  private void sendError(SqlErrorInfo error) throws IOException
  {
    BinaryWriter w = new BinaryWriter();
    // Error layout: 0xFF, error code, "#" with the SQL state, then the message (empty when null).
    w.writeByte(0xFF);
    w.writeShort(error.getCode());
    w.writeRawString("#" + error.getSqlState(), CODE_PAGE);
    w.writeRawString(error.getMessage() == null ? "" : error.getMessage(), CODE_PAGE);
    send(w);
    server.logResponse(connectionId, error);
  }

  private void send(BinaryWriter packet) throws IOException
  {
    // Each packet takes the current sequence number, and the counter moves on for the next one.
    reply(packet.toSizedBytes((byte) sequence++));
  }

  /**
   * Reads size bytes, least significant first, e.g. {0x10, 0x01} gives 0x0110 = 272.
   */
  private static long littleEndian(byte[] data, int offset, int size)
  {
    long value = 0;
    for (int i = size - 1; i >= 0; i--)
      value = value << 8 | (data[offset + i] & 0xFF);
    return value;
  }

  private static long readVarLong(byte[] data, int[] pos)
  {
    int first = data[pos[0]++] & 0xFF;
    // A first byte of 252, 253 or 254 announces 2, 3 or 8 following bytes; any other first byte is
    // the value itself, e.g. FC 10 01 gives 272.
    int size = first == 252 ? 2 : first == 253 ? 3 : first == 254 ? 8 : 0;
    if (size == 0)
      return first;
    long value = littleEndian(data, pos[0], size);
    pos[0] += size;
    return value;
  }

  private static String readNullTerminated(byte[] data, int[] pos)
  {
    int start = pos[0];
    // Stops at a zero byte or at the end of the data; pos then moves past the terminator.
    while (pos[0] < data.length && data[pos[0]] != 0)
      pos[0]++;
    String text = new String(data, start, pos[0] - start, StandardCharsets.UTF_8);
    pos[0]++;
    return text;
  }
}
