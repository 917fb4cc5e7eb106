/*
 * Holds a command's reply as column names plus rows of objects. Rows come from add calls, from a
 * subclass in fill just before writing, or from a JDBC result copied by of.
 */
package ValviTec;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows a command answers with, under its column names.
 */
class ResultProducer
{
  final String[] columns;
  /**
   * Each row is kept as the array passed to add, with no copy and no check of its length against
   * columns.
   */
  final List<Object[]> rows = new ArrayList<Object[]>();
  /** The JDBC types of the columns; null when every column is text. */
  int[] types;
  /** The scale of each decimal column as written (TokenWriter), worked out once from the rows; -1 until then. */
  int[] scales;

  ResultProducer(String... columns)
  {
    this.columns = columns;
  }

  void add(Object... row)
  {
    rows.add(row);
  }

  /** Runs before the rows are written; producers whose rows depend on the client add them here. */
  void fill(ConnectionHandle connection) throws Exception
  {
  }

  /** The rows of a JDBC result, its first columns under the given names. */
  static ResultProducer of(ResultSet rs, String... columns) throws SQLException
  {
    ResultProducer producer = new ResultProducer(columns);
    try
    {
      // Only the first columns.length columns are read: of(rs, "name", "size") takes types and
      // values from columns 1 and 2 and ignores the rest.
      producer.types = new int[columns.length];
      for (int i = 0; i < columns.length; i++)
        producer.types[i] = rs.getMetaData().getColumnType(i + 1);
      while (rs.next())
      {
        Object[] row = new Object[columns.length];
        for (int i = 0; i < row.length; i++)
          row[i] = rs.getObject(i + 1);
        producer.add(row);
      }
    }
    finally
    {
      // The result set is closed here even when reading fails, so callers must not use it
      // afterwards.
      rs.close();
    }
    return producer;
  }
}
