/*
 * Turns a client command into a TDS reply. Subclasses implement dispatch, and the protected
 * helpers form a chain. prepareCommand gets a statement on the session's current database.
 * runCommand executes it. execute writes the optional column metadata and every row as tokens into
 * one CodedBuffer. writeResult then ends the batch with a DONE token and sends the buffer as the
 * last REPLY packet. The buffer is the only state passed along the chain, and sendBuffer empties
 * it after every send so it can be reused.
 */
package ValviTec;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;

/**
 * Answers one kind of client command: writes a producer's rows as TDS tokens and sends them.
 */
abstract class CommandHandler
{
  public abstract void dispatch(ConnectionHandle connection, CommandSpec spec, Object[] args) throws CodedException;

  /** Ends a batch statement: a DONE of the status counting its rows, and sends the reply. */
  protected void writeResult(ConnectionHandle connection, CodedBuffer body, short channel, int rowCount) throws CodedException
  {
    // The DONE status is the channel with bit 0x10 added, and the token carries the row count. It
    // is appended after whatever rows the body already holds.
    TokenWriter.writeBatchDone(body, connection.getSession().protocolVersion, (short) (channel | 0x10), (short) 0xE0, rowCount);
    // Sent with last set, so a client that has gone away raises a CodedException instead of
    // passing silently.
    sendBuffer(connection, TdsSession.REPLY, body, true);
  }

  /** The statement of the text on the client's current database. */
  protected PreparedStatement prepareCommand(ConnectionHandle connection, CommandSpec spec, int handle, String text, Object parameters) throws Exception
  {
    // Each call opens its connection by the session's current database name, so a change of
    // database applies to the next command.
    return JdbcObjectFactory.createConnection(connection.openStream(connection.getSession().database)).prepareStatement(text);
  }

  /** Runs the statement and sends its rows (with their columns when asked) or its update count. */
  protected void runCommand(ConnectionHandle connection, PreparedStatement statement, short channel, boolean withMetadata) throws Exception
  {
    try
    {
      CodedBuffer body = new CodedBuffer();
      int rowCount;
      // execute() is true when the first result is a result set. JDBC column labels are 1-based
      // and are copied into a 0-based array for the producer. When there is no result set, a
      // negative update count (no count available) is written as 0.
      if (statement.execute())
      {
        ResultSetMetaData meta = statement.getResultSet().getMetaData();
        String[] columns = new String[meta.getColumnCount()];
        for (int i = 0; i < columns.length; i++)
          columns[i] = meta.getColumnLabel(i + 1);
        rowCount = execute(connection, ResultProducer.of(statement.getResultSet(), columns), body, withMetadata);
      }
      else
        rowCount = Math.max(statement.getUpdateCount(), 0);
      writeResult(connection, body, channel, rowCount);
    }
    finally
    {
      // The statement is closed even when execution or sending throws.
      statement.close();
    }
  }

  /** Writes the column metadata (when asked) and the rows; returns the number of rows. */
  protected int execute(ConnectionHandle connection, ResultProducer stmt, CodedBuffer body, boolean withMetadata) throws CodedException
  {
    try
    {
      // Any failure while the producer loads its rows becomes one CodedException with
      // RETRY_CODE_ONE and the cause's message.
      stmt.fill(connection);
    }
    catch (Exception e)
    {
      throw new CodedException(CodedException.RETRY_CODE_ONE, CrmException2.messageOf(e));
    }
    int version = connection.getSession().protocolVersion;
    // Metadata goes into the body before any row. The count returned here is the one writeResult
    // puts into DONE.
    if (withMetadata)
      TokenWriter.writeColumns(body, version, stmt);
    for (Object[] row : stmt.rows)
      TokenWriter.writeRow(body, version, stmt, row);
    return stmt.rows.size();
  }

  /** Sends what the body holds and empties it; last ends the reply. */
  protected void sendBuffer(ConnectionHandle connection, short type, CodedBuffer body, boolean last) throws CodedException
  {
    if (last)
    {
      // Only the final packet reports a closed client; intermediate packets go through sendPacket,
      // which gives no result.
      if (!connection.trySendPacket(type, body.toByteArray(), body.size()))
        throw new CodedException(CodedException.CODE_TWENTY, "The client has closed the connection.");
    }
    else
      connection.sendPacket(type, body.toByteArray(), body.size());
    // Emptied after sending so the same CodedBuffer can collect the next part of the reply.
    body.reset();
  }
}
