/*
 * Lists the columns of a table as output rows. execute passes a new connection cache and the
 * connection input to getTableColumns, which either opens a separate connection from that string
 * or builds one from the request, then fetches column or pseudo-column metadata and pushes one row
 * per visible column through addColumnInfo. A separate connection is closed in the finally block,
 * and a close failure is raised only when the listing itself succeeded.
 */
package ValviTec;

import java.util.Iterator;
import java.util.List;

/**
 * This class lists the columns in a specified table or view.
 */
public class TableColumnsCommand extends DefaultOperation
{
  public String describe()
  {
    return "<rsb:info desc='Lists the columns of a table.'><input name='table' desc='The table.' required='true'/>"
      + "<input name='connection' desc='A connection string; by default the connection of the request.'/>"
      + "<input name='listpseudocolumns' desc='True to list the pseudo columns instead.'/><output name='columnname'/></rsb:info>";
  }

  /** The gettablecolumns operation of scripts. */
  public void execute(ConnectorRequest request) throws ConnectorException
  {
    getTableColumns(new DatabaseConnectionCache(), request, request.getAttribute("connection"));
  }

  public static void getTableColumns(DatabaseConnectionCache conn, ConnectorRequest source, String logfile) throws ConnectorException
  {
    ConnectionInfo info = null;
    boolean closeConn = false;
    Exception exception = null;
    try
    {

      // Open a separate connection when one is specified; it is closed at the end.
      if (logfile != null && logfile.length() > 0)
      {
        // A non-empty third argument, which execute fills from the connection input, opens a
        // connection registered with the cache and marks it to be closed in the finally block.
        info = ConnectionFactory.create(logfile);
        conn.register(info);
        info.open();
        closeConn = true;
      }
      else
      {
        // Otherwise the connection comes from the request and is neither opened nor closed here.
        info = ConnectionFactory.create(source);
      }

      // Any value isTrue rejects, including a missing one, lists regular columns.
      boolean listpseudocolumns = ConnectorUtils.isTrue(source.getAttribute("listpseudocolumns"));

      List metaData = null;
      if (listpseudocolumns)
      {

        metaData = info.getPseudoColumns(source.getAttribute("table"));

      }
      else
      {

        // addColumnInfo reads keys such as COLUMN_NAME, IsHidden and NumericScale from each
        // returned row.
        metaData = info.getColumns(source.getAttribute("table"), SchemaInfo.Format.ADO_NET_SCHEMA, true, true);

      }
      Iterator i = metaData.iterator();
      while (i.hasNext())
      {
        AttributeMetadata metaDataRow = (AttributeMetadata) i.next();
        addColumnInfo(source, metaDataRow);
      }
    }
    catch (Exception e)
    {

      // Every failure, including one from opening the connection, is rethrown as a gettablecolumns
      // error carrying only the message.
      throw new ConnectorException("gettablecolumns", e.getMessage());
    }

    finally
    {
      try
      {
        if (closeConn && info != null)
          info.close();
      }
      catch (Exception e)
      {
        // Kept rather than thrown inside finally so it cannot replace an exception already leaving
        // the try; it is raised below only when the listing succeeded.
        exception = e;
      }

    }

    if (exception != null)
    {
      throw new ConnectorException("gettablecolumns", exception.getMessage());
    }
  }

  private static void addColumnInfo(ConnectorRequest source, AttributeMetadata metaDataRow) throws ConnectorException
  {
    // Hidden columns produce no row at all.
    if (metaDataRow.get("IsHidden").toString().toLowerCase().equals("true"))
    {
      return;
    }

    source.setOutput("type", metaDataRow.get("type"));
    source.setOutput("columnname", metaDataRow.get("COLUMN_NAME").toString());
    source.setOutput("datatype", metaDataRow.get("TYPE_NAME").toString());
    source.setOutput("ordinal", metaDataRow.get("ORDINAL_POSITION").toString());
    // The lookup key is ISKEY, all in capitals.
    source.setOutput("iskey", metaDataRow.get("IsKey".toUpperCase()).toString());
    source.setOutput("tablename", metaDataRow.get("TABLE_NAME").toString());
    source.setOutput("columnsize", metaDataRow.get("COLUMN_SIZE").toString());
    // YES maps to true and every other value to false.
    source.setOutput("isnullable", metaDataRow.get("IS_NULLABLE").toString().equals("YES") ? "true" : "false");
    source.setOutput("isreadonly", metaDataRow.get("IsReadOnly").toString());
    // REMARKS may be missing, so it falls back to an empty string instead of calling toString.
    source.setOutput("description", StringUtil.valueOrDefault(metaDataRow.get("REMARKS"), ""));
    source.setOutput("scale", metaDataRow.get("NumericScale").toString());
    source.setOutput("precision", metaDataRow.get("NumericPrecision").toString());
    // Like type above, info:required is passed as a raw object without toString.
    source.setOutput("info:required", metaDataRow.get("info:required"));

    // Add in any other/extended attributes, if they exist.
    String[] otherNames = metaDataRow.findNames("other:*");
    // Each attribute matching other:* is copied under its own name.
    for (int i = 0; i < otherNames.length; i++)
    {
      source.setOutput(otherNames[i], metaDataRow.get(otherNames[i]));
    }

    // tell the source that we are done adding attributes
    source.pushOutput();
  }
}
