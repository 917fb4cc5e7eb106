package ValviTec;

/**
 * Answers one kind of client command: writes a producer's rows as TDS tokens and sends them.
 */
abstract class CommandHandler
{
  public abstract void dispatch(ConnectionHandle connection, CommandSpec spec, Object[] args) throws CodedException;

  protected abstract void writeResult(ConnectionHandle connection, CodedBuffer body, short channel, int rowCount) throws CodedException;

  /** Writes the column metadata (when asked) and the rows; returns the number of rows. */
  protected int execute(ConnectionHandle connection, ResultProducer stmt, CodedBuffer body, boolean withMetadata) throws CodedException
  {
    try
    {
      stmt.fill(connection);
    }
    catch (Exception e)
    {
      throw new CodedException(CodedException.RETRY_CODE_ONE, CrmException2.messageOf(e));
    }
    if (withMetadata)
      TokenWriter.writeColumns(body, stmt.columns);
    for (Object[] row : stmt.rows)
      TokenWriter.writeRow(body, row);
    return stmt.rows.size();
  }

  /** Sends what the body holds and empties it; last ends the reply. */
  protected void sendBuffer(ConnectionHandle connection, short type, CodedBuffer body, boolean last) throws CodedException
  {
    if (last)
    {
      if (!connection.trySendPacket(type, body.toByteArray(), body.size()))
        throw new CodedException(CodedException.CODE_TWENTY, "The client has closed the connection.");
    }
    else
      connection.sendPacket(type, body.toByteArray(), body.size());
    body.reset();
  }
}
