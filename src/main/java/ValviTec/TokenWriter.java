package ValviTec;

/**
 * Writes the tokens of a TDS reply: column metadata and rows (every value as nvarchar), done
 * tokens, return status, errors, the login acknowledgement and environment changes.
 */
class TokenWriter
{
  static final int TDS_72 = 0x72090002;
  /** Latin1_General_CI_AS */
  static final byte[] COLLATION = { 0x09, 0x04, (byte) 0xD0, 0x00, 0x34 };
  private static final int NVARCHAR = 0xE7;
  private static final int MAX_BYTES = 8000;

  /** A DONEINPROC token. */
  static void writeRowCount(CodedBuffer body, int version, short status, short command, long rowCount)
  {
    done(body, 0xFF, version, status, command, rowCount);
  }

  /** A DONEPROC token. */
  static void writeDone(CodedBuffer body, int version, short status, short command, long rowCount)
  {
    done(body, 0xFE, version, status, command, rowCount);
  }

  /** A DONE token, ending a batch's statement. */
  static void writeBatchDone(CodedBuffer body, int version, short status, short command, long rowCount)
  {
    done(body, 0xFD, version, status, command, rowCount);
  }

  private static void done(CodedBuffer body, int token, int version, short status, short command, long rowCount)
  {
    body.writeByte(token);
    body.writeShort(status);
    body.writeShort(command);
    // The count is 8 bytes from TDS 7.2 on, 4 before.
    body.writeNumber(rowCount, Integer.compareUnsigned(version, TDS_72) >= 0 ? 8 : 4);
  }

  /** A RETURNSTATUS token. */
  static void writeStatus(CodedBuffer body, int status)
  {
    body.writeByte(0x79);
    body.writeInt(status);
  }

  static void writeColumns(CodedBuffer body, String[] names)
  {
    body.writeByte(0x81);
    body.writeShort(names.length);
    for (String name : names)
    {
      body.writeInt(0);
      body.writeShort(0x01); // nullable
      body.writeByte(NVARCHAR);
      body.writeShort(MAX_BYTES);
      body.write(COLLATION, 0, COLLATION.length);
      body.writeByteText(name);
    }
  }

  static void writeRow(CodedBuffer body, Object[] values)
  {
    body.writeByte(0xD1);
    for (Object value : values)
    {
      if (value == null)
      {
        body.writeShort(0xFFFF);
        continue;
      }
      String text = value.toString();
      if (text.length() * 2 > MAX_BYTES)
        text = text.substring(0, MAX_BYTES / 2);
      body.writeShort(text.length() * 2);
      body.writeText(text);
    }
  }

  static void writeError(CodedBuffer body, int number, byte severity, String message, String server)
  {
    CodedBuffer token = new CodedBuffer();
    token.writeInt(number);
    token.writeByte(1); // state
    token.writeByte(severity);
    token.writeShortText(message == null ? "" : message);
    token.writeByteText(server);
    token.writeByteText("");
    token.writeInt(1); // line
    body.writeByte(0xAA);
    body.writeShort(token.size());
    body.write(token.toByteArray(), 0, token.size());
  }

  static void writeLoginAck(CodedBuffer body, int version, String program)
  {
    CodedBuffer token = new CodedBuffer();
    token.writeByte(1); // SQL interface
    for (int shift = 24; shift >= 0; shift -= 8)
      token.writeByte(version >>> shift);
    token.writeByteText(program);
    token.writeInt(0x00000F01);
    body.writeByte(0xAD);
    body.writeShort(token.size());
    body.write(token.toByteArray(), 0, token.size());
  }

  /** An ENVCHANGE token whose values are text (database, packet size). */
  static void writeEnvChange(CodedBuffer body, int type, String newValue, String oldValue)
  {
    body.writeByte(0xE3);
    body.writeShort(1 + 1 + 2 * newValue.length() + 1 + 2 * oldValue.length());
    body.writeByte(type);
    body.writeByteText(newValue);
    body.writeByteText(oldValue);
  }

  /** The ENVCHANGE token giving the collation of the server's text. */
  static void writeCollation(CodedBuffer body)
  {
    body.writeByte(0xE3);
    body.writeShort(1 + 1 + COLLATION.length + 1);
    body.writeByte(7);
    body.writeByte(COLLATION.length);
    body.write(COLLATION, 0, COLLATION.length);
    body.writeByte(0);
  }
}
