/*
 * Serves one client over TDS: process gathers incoming bytes into packets and whole messages,
 * handle routes each message by its type to pre-login, login, a SQL batch or a procedure call, and
 * send splits every reply into packets. Login fills the session's SessionInfo with the user, the
 * databases listed for them and the current database, which later batches and calls run against.
 * Statements run through JDBC and their results are written as tokens by TokenWriter. EXEC of
 * procedures goes to RequestDispatcher or ExecuteStatementAction, which answer through send
 * themselves. Handles from sp_prepexec are kept in prepared for later sp_execute calls.
 */
package ValviTec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One client of the TDS-protocol server: pre-login (no encryption), login, SQL batches run through
 * the JDBC URL of the current database, and stored-procedure calls answered by RequestDispatcher.
 */
class TdsSession extends ClientSession implements ConnectionEngine
{
  static final short SQL_BATCH = 1;
  static final short RPC = 3;
  static final short REPLY = 4;
  static final short ATTENTION = 6;
  static final short TRANSACTION = 14;
  static final short LOGIN = 16;
  static final short PRELOGIN = 18;
  /**
   * Packet size announced at login; send keeps every packet, its 8-byte header included, within
   * it.
   */
  private static final int PACKET_SIZE = 4096;
  private static final short DONE_MORE = 0x01;
  private static final short DONE_COUNT = 0x10;
  private static final short DONE_ERROR = 0x02;
  /**
   * Must match the whole batch: USE and a name, with optional brackets and a trailing semicolon;
   * group 1 is the bare name, so 'use [Sales];' gives Sales.
   */
  private static final Pattern USE = Pattern.compile("USE\\s+\\[?([^\\]\\s;]+)\\]?\\s*;?", Pattern.CASE_INSENSITIVE);
  /** A parameter's @name in sp_executesql's definitions. */
  private static final Pattern NAME = Pattern.compile("@\\w+");
  /** A quoted text (skipped) or a @name, among the markers of a parameterised statement. */
  private static final Pattern MARKER = Pattern.compile("'(?:[^']|'')*'|@\\w+");
  /**
   * Numeric procedure ids a client may send instead of a name; call turns an id into text such as
   * #10 to compare with these.
   */
  private static final int EXECUTE_SQL_ID = 10;
  private static final int EXECUTE_ID = 12;
  private static final int PREPARE_EXECUTE_ID = 13;
  /**
   * Group 1 is the procedure name (word characters, brackets, dots, quotes), group 2 the rest up
   * to an optional final semicolon; DOTALL lets arguments span lines, and matches() requires the
   * text to start with EXEC or EXECUTE.
   */
  private static final Pattern EXEC_CALL = Pattern.compile("EXEC(?:UTE)?\\s+([\\w\\[\\]\\.\"]+)(.*?);?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /**
   * Bytes received but not yet forming a whole packet, kept between calls to process.
   */
  private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
  /**
   * Bodies of the packets of the message being received, gathered until one packet carries the
   * end-of-message bit.
   */
  private final ByteArrayOutputStream message = new ByteArrayOutputStream();
  private final EngineStatus status = new EngineStatus();
  private final ServerContext context = new ServerContext();
  private final RequestDispatcher dispatcher = new RequestDispatcher(context);
  private final ExecuteStatementAction executor = new ExecuteStatementAction();
  private final ConnectionAdapter adapter = new ConnectionAdapter(this);
  /**
   * Written into byte 6 of every packet sent; it counts across all replies of the session and
   * wraps when cast to a byte.
   */
  private int packetId;
  /** The statements prepared by sp_prepexec (statement, definitions); a handle is its position from 1. */
  private final List<List<ProcedureParameter>> prepared = new ArrayList<List<ProcedureParameter>>();

  TdsSession(AbstractCrmConnection server, Socket socket, String addr)
  {
    super(server, socket, addr);
    // Each session starts with its own SessionInfo, while the settings come from the server.
    status.session = new SessionInfo();
    context.settings = server.getSettings();
  }

  /** Joins the packets received into messages and answers each message once it is whole. */
  @Override
  protected void process(byte[] data) throws Exception
  {
    // Appends to what is left from earlier calls, so a packet split across reads is handled whole
    // on a later call.
    pending.write(data);
    byte[] all = pending.toByteArray();
    int offset = 0;
    while (all.length - offset >= 8)
    {
      ProtocolBuffer header = new ProtocolBuffer(all, offset, 8);
      // Bytes 2-3 hold the packet's total length, header included; a value under 8 is rejected, as
      // the loop could not advance past such a packet.
      int length = (int) header.readNumber(2, 2);
      if (length < 8)
        throw new CodedException(CodedException.CODE_TWENTY, ErrorMessages.invalidPacket("TDS header"));
      // Incomplete packet: stop and keep its bytes for the next call, e.g. a 100-byte packet of
      // which 60 bytes have arrived waits.
      if (all.length - offset < length)
        break;
      message.write(all, offset + 8, length - 8);
      offset += length;
      // Bit 0 of the status byte marks the last packet of a message; only then is the gathered
      // body handled, under the type byte of that last packet.
      if ((all[offset - length + 1] & 1) != 0)
      {
        byte[] request = message.toByteArray();
        message.reset();
        status.length = request.length;
        handle((short) (all[offset - length] & 0xFF), request);
      }
    }
    // Keeps only the unconsumed tail; with 3 bytes left over, the loop never ran on them and they
    // stay pending.
    pending.reset();
    pending.write(all, offset, all.length - offset);
  }

  private void handle(short type, byte[] request) throws Exception
  {
    CodedBuffer body = new CodedBuffer();
    try
    {
      switch (type)
      {
        case PRELOGIN:
          preLogin(body);
          break;
        case LOGIN:
          login(request, body);
          break;
        case SQL_BATCH:
          // The batch text is UTF-16LE after the ALL_HEADERS block; true means a dispatcher has
          // already sent the reply, so nothing more is sent here.
          if (batch(new String(request, allHeadersLength(request), request.length - allHeadersLength(request), StandardCharsets.UTF_16LE).trim(), body))
            return;
          break;
        case RPC:
          // call sends its own reply, errors included.
          call(request);
          return;
        case ATTENTION:
          // An attention is answered with one DONE whose status is 0x20; a transaction request
          // gets a plain DONE and is not otherwise acted on.
          TokenWriter.writeBatchDone(body, context.protocolVersion, (short) 0x20, (short) 0, 0);
          break;
        case TRANSACTION:
          TokenWriter.writeBatchDone(body, context.protocolVersion, (short) 0, (short) 0, 0);
          break;
        default:
          throw new CodedException(CodedException.RETRY_CODE_ONE, ErrorMessages.unknownPacketType(type));
      }
    }
    catch (CodedException e)
    {
      // Tokens written before the failure are dropped, so the client sees only the error and its
      // DONE.
      body.reset();
      error(body, e);
      send(REPLY, body.toByteArray(), body.size(), true);
      // A failed login ends the connection once the error has been sent.
      if (type == LOGIN)
        close();
      return;
    }
    send(REPLY, body.toByteArray(), body.size(), true);
  }

  /** Answers pre-login: the server's version, and that it supports no encryption. */
  private void preLogin(CodedBuffer body)
  {
    byte[][] options = { { 0x0F, 0x00, 0x07, (byte) 0xD0, 0x00, 0x00 }, { 0x02 }, { 0x00 }, { 0, 0, 0, 0 }, { 0x00 } };
    // The option table comes first, five bytes per option (id, 2-byte offset, 2-byte length) plus
    // one terminator byte, so the first option's data starts at 5*5+1 = 26 and each next offset
    // adds the previous option's length: 26, 32, 33, 34, 38.
    int offset = options.length * 5 + 1;
    ProtocolBuffer table = new ProtocolBuffer(offset);
    for (int i = 0; i < options.length; i++)
    {
      // The option id is its position in options.
      table.getData()[i * 5] = (byte) i;
      table.writeNumber(offset, i * 5 + 1, 2);
      table.writeNumber(options[i].length, i * 5 + 3, 2);
      offset += options[i].length;
    }
    // The terminator byte after the last table entry.
    table.getData()[options.length * 5] = (byte) 0xFF;
    body.write(table.getData(), 0, table.getLength());
    for (byte[] option : options)
      body.write(option, 0, option.length);
  }

  /** Reads LOGIN7: the user, the password (stored scrambled) and the database asked for. */
  private void login(byte[] request, CodedBuffer body) throws CodedException
  {
    // Bytes 4-7 hold the client's TDS version, read little-endian.
    int version = (int) littleEndian(request, 4, 4);
    // Compared unsigned; any version from 7.2 up is answered as 7.2 and older ones as sent, and
    // the choice decides the layout of later tokens and whether requests carry ALL_HEADERS.
    context.protocolVersion = Integer.compareUnsigned(version, TokenWriter.TDS_72) >= 0 ? TokenWriter.TDS_72 : version;
    SessionInfo session = status.session;
    session.protocolVersion = context.protocolVersion;
    // Offsets 40, 44 and 68 hold the offset/length pairs of the user name, password and database
    // within LOGIN7.
    session.user = loginText(request, 40, false);
    String password = loginText(request, 44, true);
    String database = loginText(request, 68, false);
    ServerSettings settings = server.getSettings();
    // Credentials are checked only when a user is configured; otherwise any login is accepted.
    if (settings.getUser().length() > 0 && !(settings.getUser().equals(session.user) && settings.getPassword().equals(password)))
      throw new CodedException(CodedException.CODE_THREE, "Login failed for user '" + session.user + "'.");
    // An empty user name is looked up as "-"; the names listed become the only databases the
    // session may switch to.
    for (DatabaseEntry entry : server.listDatabases(session.user.length() > 0 ? session.user : "-"))
      session.databases.add(entry.getName());
    // With no database asked for, the first listed is used; with none listed, the session starts
    // without a current database.
    if (database.length() == 0 && !session.databases.isEmpty())
      database = session.databases.get(0);
    if (database.length() > 0)
    {
      useDatabase(database, body);
    }
    TokenWriter.writeCollation(body);
    TokenWriter.writeLoginAck(body, context.protocolVersion, "CRM");
    // Type 4 tells the client the packet size, with old and new values both 4096.
    TokenWriter.writeEnvChange(body, 4, "" + PACKET_SIZE, "" + PACKET_SIZE);
    TokenWriter.writeBatchDone(body, context.protocolVersion, (short) 0, (short) 0, 0);
  }

  private void useDatabase(String name, CodedBuffer body) throws CodedException
  {
    // Matching ignores case and keeps the list's spelling; with duplicates the last match wins.
    String found = null;
    for (String database : status.session.databases)
      if (database.equalsIgnoreCase(name))
        found = database;
    if (found == null)
      throw new CodedException(CodedException.RETRY_CODE_ONE, ErrorMessages.unknownDatabase(name));
    // Written before the session is updated so it can carry the previous name, which is empty on
    // the first switch.
    TokenWriter.writeEnvChange(body, 1, found, status.session.database == null ? "" : status.session.database);
    status.session.database = found;
    context.defaultDatabase = found;
    server.onVariableChanged(connectionId, "database", found);
  }

  /**
   * A batch: USE, EXEC of a system procedure (sp_, xp_: answered as a call with the arguments
   * given, which sends its own reply: then true), any other EXEC (run by ExecuteStatementAction on the
   * current database, which sends its own reply too), or a statement.
   */
  private boolean batch(String sql, CodedBuffer body) throws Exception
  {
    server.logMessage(connectionId, 0, sql);
    Matcher m;
    // USE switches the session's database and ends with a DONE in the same body, sent by handle.
    if ((m = USE.matcher(sql)).matches())
    {
      useDatabase(m.group(1), body);
      TokenWriter.writeBatchDone(body, context.protocolVersion, (short) 0, (short) 0, 0);
    }
    else if ((m = EXEC_CALL.matcher(sql)).matches() && m.group(1).matches("(?i)(.*[.\\[\"])?[sx]p_.*"))
    {
      // System procedures are recognised by an sp_ or xp_ prefix on the last part of the name,
      // e.g. dbo.sp_who or [sp_who]; no named values exist here, so an @name argument gets null.
      dispatcher.dispatch(adapter, new CommandSpec(m.group(1)), arguments(m.group(2), new HashMap<String, Object>()));
      return true;
    }
    else if (EXEC_CALL.matcher(sql).matches())
    {
      // Any other EXEC text is passed whole, with no parameters.
      executor.dispatch(adapter, new CommandSpec(sql), null);
      return true;
    }
    else
    {
      // Anything else runs as one statement without ? values.
      runStatement(sql, new ArrayList<Object>(), body, (short) 0);
    }
    return false;
  }

  /** Runs the statement with the values of its ? markers; more: the reply goes on after its DONE. */
  private void runStatement(String sql, List<Object> values, CodedBuffer body, short more) throws Exception
  {
    // Runs on a connection for the session's current database; with none, connection(null) is
    // used.
    try (PreparedStatement statement = connection(status.session.database).prepareStatement(sql))
    {
      for (int i = 0; i < values.size(); i++)
        statement.setObject(i + 1, values.get(i));
      // No result set: one DONE with the update count, kept non-negative since JDBC gives -1 when
      // no count applies.
      if (!statement.execute())
      {
        TokenWriter.writeBatchDone(body, context.protocolVersion, (short) (DONE_COUNT | more), (short) 0xC3, Math.max(statement.getUpdateCount(), 0));
        server.logResponse(connectionId, new UpdateResult(statement.getUpdateCount()));
        return;
      }
      try (ResultSet rs = statement.getResultSet())
      {
        ResultSetMetaData meta = rs.getMetaData();
        String[] columns = new String[meta.getColumnCount()];
        for (int i = 0; i < columns.length; i++)
          columns[i] = meta.getColumnLabel(i + 1);
        // All rows are gathered before writing because the decimal scales sent in the column
        // metadata are worked out over every row; only the first result is answered.
        ResultProducer rows = ResultProducer.of(rs, columns);
        TokenWriter.writeColumns(body, context.protocolVersion, rows);
        RawResponse raw = new RawResponse();
        for (Object[] row : rows.rows)
        {
          TokenWriter.writeRow(body, context.protocolVersion, rows, row);
          // Each row is also logged as a line of its values.
          raw.addLine(java.util.Arrays.toString(row));
        }
        TokenWriter.writeBatchDone(body, context.protocolVersion, (short) (DONE_COUNT | more), (short) 0xC1, rows.rows.size());
        server.logResponse(connectionId, raw);
      }
    }
    catch (SQLException e)
    {
      // Driver errors become CodedException, which handle or call turn into an ERROR token.
      throw new CodedException(CodedException.RETRY_CODE_ONE, CrmException2.messageOf(e));
    }
  }

  /** A stored-procedure call: its name and parameters go to RequestDispatcher. */
  private void call(byte[] request) throws Exception
  {
    // The read position is held in an array so readValue can advance it.
    int[] pos = { allHeadersLength(request) };
    int nameLength = (int) littleEndian(request, pos[0], 2);
    pos[0] += 2;
    String name;
    // A name length of 0xFFFF means a numeric procedure id follows instead of a name; it becomes
    // "#" plus the id, so id 10 gives #10 and is taken as sp_executesql below.
    if (nameLength == 0xFFFF)
    {
      name = "#" + littleEndian(request, pos[0], 2);
      pos[0] += 2;
    }
    else
    {
      // Lengths count UTF-16 characters, so the bytes are twice as many.
      name = new String(request, pos[0], nameLength * 2, StandardCharsets.UTF_16LE);
      pos[0] += nameLength * 2;
    }
    pos[0] += 2; // option flags
    CodedBuffer body = new CodedBuffer();
    try
    {
      List<ProcedureParameter> args = new ArrayList<ProcedureParameter>();
      // Each parameter is a name length in characters, the name, one status byte and then a typed
      // value; parameters run to the end of the message.
      while (pos[0] < request.length)
      {
        int length = request[pos[0]++] & 0xFF;
        String parameterName = new String(request, pos[0], length * 2, StandardCharsets.UTF_16LE);
        pos[0] += length * 2 + 1; // name, status flags
        args.add(new ProcedureParameter(parameterName, readValue(request, pos)));
      }
      server.logMessage(connectionId, 0, name);
      if (name.equals("#" + EXECUTE_SQL_ID) || name.equalsIgnoreCase("sp_executesql"))
        executeSql(args, body, (short) 0);
      else if (name.equals("#" + PREPARE_EXECUTE_ID) || name.equalsIgnoreCase("sp_prepexec"))
      {
        // the handle (an output), the definitions, the statement, then the values
        List<ProcedureParameter> statement = new ArrayList<ProcedureParameter>(args.subList(1, args.size()));
        // Reorders [definitions, statement, values...] into [statement, definitions, values...],
        // the layout executeSql reads; sp_prepexec(@h, '@p0 int', 'SELECT @p0', 5) becomes
        // ['SELECT @p0', '@p0 int', 5].
        java.util.Collections.swap(statement, 0, 1);
        // Only the statement and definitions are kept; the handle is the list's new size, so the
        // first statement prepared gets 1.
        prepared.add(new ArrayList<ProcedureParameter>(statement.subList(0, 2)));
        executeSql(statement, body, DONE_MORE);
        // An empty body means the statement was an EXEC the dispatcher answered, so no handle is
        // returned; otherwise the result's DONE carries DONE_MORE and the return status, the
        // handle as output value and a closing DONEPROC follow.
        if (body.size() > 0)
        {
          TokenWriter.writeStatus(body, 0);
          TokenWriter.writeReturnValue(body, context.protocolVersion, args.get(0).name, prepared.size());
          TokenWriter.writeDone(body, context.protocolVersion, (short) 0, (short) 0xE0, 0);
        }
      }
      else if (name.equals("#" + EXECUTE_ID) || name.equalsIgnoreCase("sp_execute"))
      {
        // Handles run from 1 to the number prepared; anything else, 0 included, is rejected.
        int handle = ValueConverter.toInt32(args.get(0).value);
        if (handle < 1 || handle > prepared.size())
          throw new CodedException(CodedException.RETRY_CODE_ONE, ErrorMessages.invalidDescriptor(handle));
        List<ProcedureParameter> statement = new ArrayList<ProcedureParameter>(prepared.get(handle - 1));
        // Values sent to sp_execute follow the stored statement and definitions, in executeSql's
        // layout.
        statement.addAll(args.subList(1, args.size()));
        executeSql(statement, body, (short) 0);
      }
      else
        dispatcher.dispatch(adapter, new CommandSpec(name), args.toArray(new ProcedureParameter[0]));
      // Nothing written means the dispatcher has already replied.
      if (body.size() == 0)
        return;
    }
    catch (CodedException e)
    {
      // Tokens written before the failure stay, and the error is appended after them.
      error(body, e);
    }
    send(REPLY, body.toByteArray(), body.size(), true);
  }

  /**
   * sp_executesql: its statement, when it executes a procedure, is answered as that call with the
   * parameters it names (@name, or a literal); any other is run with the parameters it names (outside
   * quoted text) as the driver's ? parameters. more: the reply goes on after the statement's DONE.
   */
  private void executeSql(List<ProcedureParameter> args, CodedBuffer body, short more) throws Exception
  {
    // A missing or null statement is taken as empty text.
    String sql = args.isEmpty() || args.get(0).value == null ? "" : args.get(0).value.toString().trim();
    // The values follow the statement and the definitions, in the order the definitions name
    // them, unless sent under their own names.
    Map<String, Object> named = new HashMap<String, Object>();
    // The definitions are scanned for @names in order, and each value sent without a name takes
    // the next one.
    Matcher definition = NAME.matcher(args.size() > 1 && args.get(1).value != null ? args.get(1).value.toString() : "");
    for (int i = 2; i < args.size(); i++)
    {
      // With definitions '@a int, @b int' and two unnamed values, the keys are @a and @b; a value
      // named @B is stored as @b since keys are lower-cased, and once the definitions run out the
      // key is empty text.
      String key = args.get(i).name.length() > 0 ? args.get(i).name : definition.find() ? definition.group() : "";
      named.put(key.toLowerCase(), args.get(i).value);
    }
    Matcher m = EXEC_CALL.matcher(sql);
    // A statement that is an EXEC is dispatched as a procedure call that answers itself, leaving
    // body empty.
    if (m.matches())
    {
      dispatcher.dispatch(adapter, new CommandSpec(m.group(1)), arguments(m.group(2), named));
      return;
    }
    List<Object> values = new ArrayList<Object>();
    StringBuffer text = new StringBuffer();
    // Quoted texts are matched too so @names inside them are skipped; only @names with a value
    // become ?, in order of appearance, so SELECT '@a', @a, @a gives SELECT '@a', ?, ? with @a's
    // value twice.
    for (m = MARKER.matcher(sql); m.find(); )
      if (named.containsKey(m.group().toLowerCase()))
      {
        values.add(named.get(m.group().toLowerCase()));
        m.appendReplacement(text, "?");
      }
    // Copies the text after the last replacement; @names without a value stay as written.
    m.appendTail(text);
    runStatement(text.toString(), values, body, more);
  }

  /** The arguments of an EXEC, by position: literals (quoted or not, NULL) or @names of the named values. */
  private static ProcedureParameter[] arguments(String list, Map<String, Object> named)
  {
    List<ProcedureParameter> values = new ArrayList<ProcedureParameter>();
    // Splits at commas outside quotes, as the lookahead requires an even number of quotes up to
    // the end; 'a,b', @x, NULL gives three items.
    for (String item : list.trim().length() == 0 ? new String[0] : list.split(",(?=(?:[^']*'[^']*')*[^']*$)"))
    {
      String token = item.trim();
      // NULL in any case gives null; surrounding quotes, with an optional N prefix, are stripped,
      // while doubled quotes inside are kept as they are.
      Object value = token.equalsIgnoreCase("NULL") ? null : token.replaceAll("^N?'(.*)'$", "$1");
      // An @name takes its value from named, or null if absent; every parameter is named by its
      // raw token.
      if (token.startsWith("@"))
        value = named.get(token.toLowerCase());
      values.add(new ProcedureParameter(token, value));
    }
    return values.toArray(new ProcedureParameter[0]);
  }

  /** One parameter value: its type info, then the value in that type. */
  private static Object readValue(byte[] data, int[] pos) throws CodedException
  {
    // The first byte selects the layout; pos[0] is left just after the value.
    int type = data[pos[0]++] & 0xFF;
    switch (type)
    {
      // One unsigned byte.
      case 0x30: return (long) data[pos[0]++] & 0xFF;
      // One byte, any non-zero value being true.
      case 0x32: return data[pos[0]++] != 0;
      case 0x34: case 0x38: case 0x7F:
      {
        // Fixed sizes of 2, 4 or 8 bytes, sign-extended.
        int size = type == 0x34 ? 2 : type == 0x38 ? 4 : 8;
        long value = littleEndianSigned(data, pos[0], size);
        pos[0] += size;
        return value;
      }
      case 0x26: case 0x68:
      {
        pos[0]++; // maximum length
        // An actual size of 0 means null; one byte reads unsigned, longer values sign-extended,
        // and 0x68 values become booleans.
        int size = data[pos[0]++] & 0xFF;
        if (size == 0)
          return null;
        long value = size == 1 ? littleEndian(data, pos[0], size) : littleEndianSigned(data, pos[0], size);
        pos[0] += size;
        return type == 0x68 ? (Object) ValueConverter.toBoolean(value) : (Object) value;
      }
      case 0x6D: case 0x6F:
      {
        pos[0]++; // maximum length
        int size = data[pos[0]++] & 0xFF;
        byte[] bytes = java.util.Arrays.copyOfRange(data, pos[0], pos[0] + size);
        pos[0] += size;
        if (size == 0)
          return null;
        // 0x6D holds a double in 8 bytes or a float in 4, widened to double; 0x6F holds 8 or 4
        // bytes decoded by ValueConverter according to that size.
        if (type == 0x6D)
          return size == 8 ? Double.longBitsToDouble(littleEndian(bytes, 0, 8)) : (double) Float.intBitsToFloat((int) littleEndian(bytes, 0, 4));
        return size == 8 ? ValueConverter.decodeDateTicks(bytes) : ValueConverter.decodeDateMinutes(bytes);
      }
      case 0x6A: case 0x6C:
      {
        pos[0] += 2; // maximum length, precision
        int scale = data[pos[0]++] & 0xFF;
        int size = data[pos[0]++] & 0xFF;
        if (size == 0)
          return null;
        // a sign byte (1 positive, 0 negative), then the unscaled magnitude, little-endian
        byte[] magnitude = new byte[size - 1];
        // Reverses the bytes after the sign into the big-endian order BigInteger needs: size 5
        // with 01 39 30 00 00 and scale 2 gives magnitude 0x3039 = 12345, so the value is 123.45.
        for (int i = 0; i < magnitude.length; i++)
          magnitude[i] = data[pos[0] + size - 1 - i];
        java.math.BigDecimal value = new java.math.BigDecimal(new java.math.BigInteger(1, magnitude), scale);
        boolean positive = data[pos[0]] == 1;
        pos[0] += size;
        return positive ? value : value.negate();
      }
      case 0xE7: case 0xEF: case 0xA7: case 0xAF:
      {
        // Text types carry a 2-byte maximum length and 5 collation bytes before the value; a
        // maximum of 0xFFFF means the value comes in chunks.
        int max = (int) littleEndian(data, pos[0], 2);
        pos[0] += 2 + 5; // maximum length, collation
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (max == 0xFFFF)
        {
          // An 8-byte total length, all ones for null, then chunks each led by a 4-byte length and
          // ended by a zero length: 'ab' in UTF-16 as one chunk is 4, four bytes, then 0.
          long total = littleEndian(data, pos[0], 8);
          pos[0] += 8;
          if (total == -1L)
            return null;
          for (int chunk; (chunk = (int) littleEndian(data, pos[0], 4)) != 0; pos[0] += chunk)
          {
            pos[0] += 4;
            bytes.write(data, pos[0], chunk);
          }
          // Skips the zero terminator.
          pos[0] += 4;
        }
        else
        {
          // Otherwise a 2-byte size, with 0xFFFF meaning null.
          int size = (int) littleEndian(data, pos[0], 2);
          pos[0] += 2;
          if (size == 0xFFFF)
            return null;
          bytes.write(data, pos[0], size);
          pos[0] += size;
        }
        // 0xE7 and 0xEF are read as UTF-16LE, the other two as single-byte ISO-8859-1.
        return new String(bytes.toByteArray(), type == 0xE7 || type == 0xEF ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
      }
      default:
        throw new CodedException(CodedException.RETRY_CODE_ONE, ErrorMessages.cannotConvert("0x" + Integer.toHexString(type), "parameter"));
    }
  }

  /**
   * An ERROR token and a DONE marking the error. Codes from 10 up are severities themselves
   * (CodedException names them by value); the lower ones get theirs from toStatusByte.
   */
  private void error(CodedBuffer body, CodedException e)
  {
    int code = e.getErrorCode();
    byte severity = code >= CodedException.CODE_TEN ? (byte) code : CodedException.toStatusByte(code);
    // The error number is 50000 plus the code, so a code of 20 gives 50020.
    TokenWriter.writeError(body, 50000 + code, severity, e.getMessage(), "CRM");
    // The DONE that closes the reply carries the error bit.
    TokenWriter.writeBatchDone(body, context.protocolVersion, DONE_ERROR, (short) 0, 0);
    server.logResponse(connectionId, new SqlErrorInfo(e.getErrorCode(), "HY000", e.getMessage()));
  }

  private Connection connection(String database) throws SQLException
  {
    return connection(database == null ? null : server.findDatabase(database));
  }

  // ConnectionEngine

  public EngineStatus getStatus()
  {
    return status;
  }

  public boolean send(short type, byte[] b, int length, boolean last)
  {
    int offset = 0;
    try
    {
      // The do/while sends one header-only packet even for an empty body.
      do
      {
        // At most 4088 body bytes follow each 8-byte header: 10000 bytes go as 4088, 4088 and
        // 1824, and only the last is marked end of message, and only when last is true.
        int size = Math.min(length - offset, PACKET_SIZE - 8);
        boolean end = last && offset + size == length;
        ProtocolBuffer packet = new ProtocolBuffer(size + 8);
        packet.getData()[0] = (byte) type;
        packet.getData()[1] = (byte) (end ? 1 : 0);
        packet.writeNumber(size + 8, 2, 2);
        // Byte 6 holds the packet id.
        packet.getData()[6] = (byte) ++packetId;
        System.arraycopy(b, offset, packet.getData(), 8, size);
        reply(packet.getData());
        offset += size;
      }
      while (offset < length);
      return true;
    }
    catch (IOException e)
    {
      // A write failure is reported to the server and signalled by false; packets already written
      // stay sent.
      server.reportError(connectionId, CrmException2.codeOf(e), e.getMessage());
      return false;
    }
  }

  /** The connection of an exposed database the client may use, from the session's cache. */
  public ConnectionInfo openStream(String databaseName) throws Exception
  {
    // Only databases listed for the session at login can be opened, matched ignoring case.
    for (String database : status.session.databases)
    {
      if (database.equalsIgnoreCase(databaseName))
      {
        return open(server.findDatabase(database));
      }
    }
    throw new CrmException2(ErrorMessages.unknownDatabase(databaseName));
  }

  /** The command's text; commands here are plain text, so an extended read gives the same. */
  public String readValue(CommandSpec spec, boolean extended)
  {
    return spec.getText();
  }

  /** The length of the ALL_HEADERS block that starts batch and call requests (TDS 7.2 on). */
  private int allHeadersLength(byte[] request)
  {
    // From 7.2 on, a request starts with ALL_HEADERS, whose first 4 bytes give its total length
    // including themselves; before that there is no block and the body starts at 0.
    return Integer.compareUnsigned(context.protocolVersion, TokenWriter.TDS_72) >= 0 ? (int) littleEndian(request, 0, 4) : 0;
  }

  /** A text of LOGIN7 by its offset/length pair at position; the password is unscrambled. */
  private static String loginText(byte[] request, int position, boolean password)
  {
    // The offset is from the start of the LOGIN7 body and the length counts characters of two
    // bytes each.
    int offset = (int) littleEndian(request, position, 2);
    int chars = (int) littleEndian(request, position + 2, 2);
    byte[] text = java.util.Arrays.copyOfRange(request, offset, offset + chars * 2);
    if (password)
      for (int i = 0; i < text.length; i++)
      {
        // Undoes the password scrambling byte by byte with an XOR by 0xA5 and a nibble swap: 0xB3
        // ^ 0xA5 = 0x16, swapped to 0x61.
        int b = (text[i] & 0xFF) ^ 0xA5;
        text[i] = (byte) ((b << 4 | b >>> 4) & 0xFF);
      }
    return new String(text, StandardCharsets.UTF_16LE);
  }

  private static long littleEndian(byte[] data, int offset, int size)
  {
    long value = 0;
    // Builds from the last byte down, so the first byte ends lowest: bytes 34 12 give 0x1234;
    // sizes up to 8 fit.
    for (int i = size - 1; i >= 0; i--)
      value = value << 8 | (data[offset + i] & 0xFF);
    return value;
  }

  private static long littleEndianSigned(byte[] data, int offset, int size)
  {
    // Moves the value to the top of the long and shifts back arithmetically to spread the sign
    // bit: with size 2, FF FF gives -1 and 00 80 gives -32768.
    return littleEndian(data, offset, size) << (64 - 8 * size) >> (64 - 8 * size);
  }
}
