/*
 * Encodes TDS reply tokens into a CodedBuffer for TdsSession, each writer taking the protocol
 * version chosen at login where layouts differ: from 7.2 on, DONE counts and UserTypes are wider
 * and text columns use nvarchar(max) instead of ntext. writeColumns and writeRow must be given the
 * same ResultProducer, as both derive each column's type and decimal scale from it through type
 * and scale, and scale caches its results in that producer. Error and login-acknowledgement tokens
 * are built in a separate buffer first so their length can precede them.
 */
package ValviTec;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * Writes the tokens of a TDS reply: column metadata and rows (typed as the JDBC columns are), done
 * tokens, return status, errors, the login acknowledgement and environment changes.
 */
class TokenWriter
{
  static final int TDS_72 = 0x72090002;
  /** Latin1_General_CI_AS */
  static final byte[] COLLATION = { 0x09, 0x04, (byte) 0xD0, 0x00, 0x34 };
  private static final int NVARCHAR = 0xE7;
  private static final int NTEXT = 0x63;
  private static final int BITN = 0x68;
  private static final int INTN = 0x26;
  private static final int FLTN = 0x6D;
  private static final int DECIMALN = 0x6A;
  private static final int DATETIMN = 0x6F;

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

  /** A RETURNVALUE token: an int output parameter of the procedure called, such as a prepared statement's handle. */
  static void writeReturnValue(CodedBuffer body, int version, String name, int value)
  {
    body.writeByte(0xAC);
    body.writeShort(0); // ordinal
    body.writeByteText(name);
    body.writeByte(0x01); // an output parameter
    body.writeNumber(0, Integer.compareUnsigned(version, TDS_72) >= 0 ? 4 : 2); // UserType
    body.writeShort(0); // flags
    // Only int output values are written: type INTN with a maximum and actual length of 4.
    body.writeByte(INTN);
    body.writeByte(4);
    body.writeByte(4);
    body.writeInt(value);
  }

  /**
   * The column metadata of a result: bit, int, bigint, float, decimal and datetime columns in
   * those types, any other as nvarchar(max) (ntext before TDS 7.2, which has no max types).
   * The UserType is 4 bytes from TDS 7.2 on, 2 before.
   */
  static void writeColumns(CodedBuffer body, int version, ResultProducer result)
  {
    boolean v72 = Integer.compareUnsigned(version, TDS_72) >= 0;
    body.writeByte(0x81);
    body.writeShort(result.columns.length);
    for (int i = 0; i < result.columns.length; i++)
    {
      // The UserType is zero for every column.
      body.writeNumber(0, v72 ? 4 : 2);
      body.writeShort(0x01); // nullable
      int type = type(result, i, version);
      body.writeByte(type);
      if (type == DECIMALN)
      {
        // Decimals are declared with maximum length 17 and precision 38, and the scale found over
        // all rows.
        body.writeByte(17);
        body.writeByte(38);
        body.writeByte(scale(result, i));
      }
      else if (type == NVARCHAR)
      {
        // A maximum length of 0xFFFF declares nvarchar(max), whose values writeRow sends in
        // chunks.
        body.writeShort(0xFFFF);
        body.write(COLLATION, 0, COLLATION.length);
      }
      else if (type == NTEXT)
      {
        body.writeInt(0x7FFFFFFE);
        body.write(COLLATION, 0, COLLATION.length);
        body.writeShort(0); // table name
      }
      else if (type == BITN)
        body.writeByte(1);
      else
        body.writeByte(type == INTN && result.types[i] != Types.BIGINT ? 4 : 8);
      body.writeByteText(result.columns[i]);
    }
  }

  /** A row of the result, each value in its column's type; values are converted by ValueConverter. */
  static void writeRow(CodedBuffer body, int version, ResultProducer result, Object[] values) throws CodedException
  {
    body.writeByte(0xD1);
    for (int i = 0; i < values.length; i++)
    {
      Object value = values[i];
      int type = type(result, i, version);
      if (type == NVARCHAR)
      {
        if (value == null)
        {
          // Null is a total length of all ones.
          body.writeLong(-1L);
          continue;
        }
        String text = ValueConverter.toText(value);
        // The total byte length, then one chunk holding the whole text and a zero terminator, with
        // no chunk for empty text: 'ab' gives 4, then 4 and its 4 bytes, then 0.
        body.writeLong(text.length() * 2L);
        if (text.length() > 0)
        {
          body.writeInt(text.length() * 2);
          body.writeText(text);
        }
        body.writeInt(0);
      }
      else if (type == NTEXT)
      {
        if (value == null)
        {
          // A text-pointer length of 0 marks null.
          body.writeByte(0);
          continue;
        }
        String text = ValueConverter.toText(value);
        // A 16-byte text-pointer length, zeros for the pointer and timestamp, then the byte length
        // and the text.
        body.writeByte(16);
        body.write(new byte[16 + 8], 0, 24); // text pointer, timestamp
        body.writeInt(text.length() * 2);
        body.writeText(text);
      }
      else if (value == null)
        body.writeByte(0);
      else if (type == BITN)
      {
        body.writeByte(1);
        body.writeByte(ValueConverter.toBoolean(value) ? 1 : 0);
      }
      else if (type == INTN && result.types[i] == Types.BIGINT)
      {
        body.writeByte(8);
        body.writeLong(ValueConverter.toInt64(value));
      }
      else if (type == INTN)
      {
        body.writeByte(4);
        body.writeInt(ValueConverter.toInt32(value));
      }
      else if (type == FLTN)
      {
        body.writeByte(8);
        body.writeLong(Double.doubleToLongBits(ValueConverter.toDouble(value)));
      }
      else if (type == DATETIMN)
      {
        body.writeByte(8);
        byte[] ticks = ValueConverter.encodeDateTicks(ValueConverter.toDatetime(value));
        body.write(ticks, 0, ticks.length);
      }
      else
      {
        // sign (1: not negative), then the unscaled value in 16 bytes, low byte first
        BigDecimal number = new BigDecimal(value.toString()).setScale(scale(result, i));
        // toByteArray is big-endian and may begin with a 0 sign byte; the loop reverses it and
        // pads with zeros to 16 bytes.
        byte[] magnitude = number.unscaledValue().abs().toByteArray();
        body.writeByte(17);
        body.writeByte(number.signum() < 0 ? 0 : 1);
        for (int b = 0; b < 16; b++)
          body.writeByte(b < magnitude.length ? magnitude[magnitude.length - 1 - b] : 0);
      }
    }
  }

  /** The TDS type a column of the result is written in. */
  private static int type(ResultProducer result, int column, int version)
  {
    // With no types at all, every column is text.
    switch (result.types == null ? Types.NVARCHAR : result.types[column])
    {
      case Types.BIT: case Types.BOOLEAN: return BITN;
      case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: return INTN;
      case Types.REAL: case Types.FLOAT: case Types.DOUBLE: return FLTN;
      case Types.DECIMAL: case Types.NUMERIC: return DECIMALN;
      case Types.DATE: case Types.TIME: case Types.TIMESTAMP: return DATETIMN;
      // Any other type is sent as text, nvarchar(max) from 7.2 on and ntext before.
      default: return Integer.compareUnsigned(version, TDS_72) >= 0 ? NVARCHAR : NTEXT;
    }
  }

  /** The scale of a decimal column: the largest of its values', worked out once for the result. */
  private static int scale(ResultProducer result, int column)
  {
    // The array is created on first use, with -1 marking columns not yet worked out.
    if (result.scales == null)
    {
      result.scales = new int[result.columns.length];
      java.util.Arrays.fill(result.scales, -1);
    }
    if (result.scales[column] < 0)
    {
      int scale = 0;
      // The scale of each non-null value parsed from its text, so 1.5 and 2.25 give 2.
      for (Object[] row : result.rows)
        if (row[column] != null)
          scale = Math.max(scale, new BigDecimal(row[column].toString()).scale());
      // Capped at 38, the precision writeColumns declares.
      result.scales[column] = Math.min(scale, 38);
    }
    return result.scales[column];
  }

  static void writeError(CodedBuffer body, int number, byte severity, String message, String server)
  {
    // Built apart so its size can be written as the 2-byte length after 0xAA.
    CodedBuffer token = new CodedBuffer();
    token.writeInt(number);
    token.writeByte(1); // state
    token.writeByte(severity);
    // A null message is sent as empty text.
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
    // The version is written one byte at a time, high byte first.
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
    // The length counts the type byte and, for each value, one length byte plus two bytes per
    // character: new and old '4096' give 1+1+8+1+8 = 19.
    body.writeShort(1 + 1 + 2 * newValue.length() + 1 + 2 * oldValue.length());
    body.writeByte(type);
    body.writeByteText(newValue);
    body.writeByteText(oldValue);
  }

  /** The ENVCHANGE token giving the collation of the server's text. */
  static void writeCollation(CodedBuffer body)
  {
    body.writeByte(0xE3);
    // Type 7 carries the collation as the new value and an empty old value.
    body.writeShort(1 + 1 + COLLATION.length + 1);
    body.writeByte(7);
    body.writeByte(COLLATION.length);
    body.write(COLLATION, 0, COLLATION.length);
    body.writeByte(0);
  }
}
