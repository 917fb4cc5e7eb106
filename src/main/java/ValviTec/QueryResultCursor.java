/*
 * Forward-only cursor over a list of row records, with columns that are either supplied or built
 * from the names found in the rows. The constructor stores the rows, loads table metadata from the
 * connection (going on without it on failure) and then sets up the columns; built columns take
 * size and spelling from that metadata and are typed as strings. next moves rowIndex from -1
 * through the rows, getValue reads the current row by column name, and getResultSet hands rows and
 * columns to JdbcObjectFactory.
 */
package ValviTec;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class QueryResultCursor
{
    private List<AttributeMetadata> columns = new ArrayList<AttributeMetadata>();
    private List<AttributeMetadata> rows = null;
    private List<AttributeMetadata> metadata = new ArrayList<AttributeMetadata>();
    private int rowIndex = -1;
    /**
     * Appended after each value when a column holds several values.
     */
    private String separator = ";";

    private Hashtable<Integer, Integer> valueCounts = new Hashtable<Integer, Integer>();

    private ConnectionInfo context;

    public QueryResultCursor(String tableName,
                             List<AttributeMetadata> columnList,
                             List<AttributeMetadata> valueList,
                             ConnectionInfo context
                             ) 
    throws ConnectorException
    {
        rows = valueList;
        this.context = context;

        // Get the metadata from the metadata cache store.
        try {
            // On any failure metadata stays the empty list, so built columns fall back to the
            // default size and the names seen in the rows.
            metadata = context.getTableMetadata(tableName);
        } catch (Exception e)
        {
            // Proceed without metadata.
        }

        // Initialize the columns
        initColumns(tableName, columnList, context.useCleanColumnNames());
    }

    public ResultSetBase getResultSet()
    throws ConnectorException
    {
        try {
            return JdbcObjectFactory.createQueryResult(rows, columns, context, null);
        } catch (Exception e)
        {
            throw new ConnectorException("getQueryResultSet", e.getMessage());
        }
    }

    private void initColumns(String tableName,
                             List<AttributeMetadata> columnList,
                             boolean cleanColumnNames)
    throws ConnectorException
    {
         columns.clear();
   
         // A non-empty supplied list replaces the column list outright and the rows are not
         // examined.
         if (columnList.size() > 0)
         {
            // Columns were passed in.
            columns = columnList;
         }
         else
         {
           // Based on the values, we'll build column info.
            buildColumns(tableName, cleanColumnNames);
         }      
    }

    private void buildColumns(String tableName, boolean cleanColumnNames)
    throws ConnectorException
    {
        // No rows means no columns are built.
        if (rows.size() == 0)
        {
            return;
        }

        // For each row, add the values.
        AttributeMetadata drow;
        int index = 0;
        String[] name_values;
        String token;
        AttributeMetadata dvalue;
        int cnt;
        int val_cnt;
        List name_list = new ArrayList();

        // Iterate each row.
        for (int i = 0; i < rows.size(); i++)
        {
            drow = rows.get(i);
            name_values = drow.getNames();

            for (int i2 = 0; i2 < name_values.length; i2++)
            {
                token = name_values[i2];
                val_cnt =  drow.count(token);

                // Clean column names collapse a multi-valued field to a single column, so no #
                // variants are made.
                if (cleanColumnNames)
                {
                    val_cnt = (val_cnt > 0) ? 1 : 0;
                }

                // Multi-valued names also get a base column name#; e.g. email with 2 values yields
                // email#, email#1 and email#2, and a later row with 3 values adds only email#3.
                if (val_cnt > 1)
                {
                    String data_name = token + "#";
                    // name_list removes duplicates across rows, so each column is created once and
                    // indexes follow the order of first appearance.
                    if (!name_list.contains(data_name))
                    {
                        // Create the column.
                        dvalue = createColumn(tableName, data_name, index++);

                        // Add to the collection of columns.
                        columns.add(dvalue);

                        // Add to the list of filtered names.
                        name_list.add(data_name);
                    }
                }

                // Iterate each value.
                for (int i3 = 0; i3 < val_cnt; i3++)
                {
                    String data_name;

                    // Check for multi value.
                    if (val_cnt > 1)
                    {
                        // Suffixes count from 1.
                        data_name = token + "#" + StringUtil.fromInt(i3 + 1);
                    }
                    else
                    {
                        data_name = token;
                    }

                    // See if we need to create this column.
                    if (!name_list.contains(data_name))
                    {
                        // Create the column.
                        dvalue = createColumn(tableName, data_name, index++);

                        // Add to the collection of columns.
                        columns.add(dvalue);

                        // Add to the list of filtered names.
                        name_list.add(data_name);
                    }
                }
            } // End of for-loop for values.
        }
    }

    private AttributeMetadata createColumn(String tableName,
                                               String name,
                                               int index)
    throws ConnectorException
    {
        String max_length = null;
        String partner_name;

        // Get metadata if available.
        AttributeMetadata row = findColumnDefinition(name);
        // Metadata is matched by name ignoring case and supplies both the size and the column name
        // in its metadata spelling.
        if (row != null)
        {
            // Column size from the metadata.
            max_length = row.get("info:columnsize");
        }

        // Use a default length if no length is available.
        if ((max_length == null) ||
            (max_length.length() <= 0))
        {
            // Default size when the metadata gives none or has no entry for the column.
            max_length = "2000";
        }

        // Use the metadata name if available.
        partner_name = (row != null) ? row.get("info:name") : name ;

        // Create the metadata return row. Assume all is a string.
        AttributeMetadata dvalue = ColumnMetadataFactory.createColumn(context.getCatalog(),
                                  context.getSchema(),
                                  tableName,
                                  partner_name,
                                  max_length,
                                  index,
                                  "string",
                                  false,
                                  true,
                                  null,
                                  "",
                                  "",
                                  "",
                                  false,
                                  null,
                                  false);
        return dvalue;
    }

    private AttributeMetadata findColumnDefinition(String name)
    throws ConnectorException
    {
        // Find the column definition.
        java.util.Iterator iterator = metadata.iterator();
        while (iterator.hasNext())
        {
            AttributeMetadata row = (AttributeMetadata)iterator.next();
            // Compares against info:name ignoring case; the first match wins.
            if (name.equalsIgnoreCase(row.get("info:name")))
            {
                return row;
            }
        }

        return null;
    }

    public boolean next()
    {
        // Check for no row container.
        if (rows == null)
        {
            return false;
        }

        // Advance.
        rowIndex++;
        // Past the end, rowIndex keeps rising on later calls and next keeps returning false.
        if (rowIndex >= rows.size())
        {
            return false;
        }
        return true;
    }

    public boolean hasCurrent()
    {
        // True only once next has placed the cursor on an existing row.
        if (rows == null)
        {
            return false;
        }

        if (rowIndex < 0)
        {
            return false;
        }

        if (rowIndex >= rows.size())
        {
            return false;
        }

        return true;
    }

    public Object getValue(int index) throws Exception
    {
        // Requires a current row: the column index is range-checked here, rowIndex is not.
        if ((index < 0) ||
            (index >= columns.size()))
        {
            throw new Exception("IndexOutOfRangeException");
        }

        AttributeMetadata col_data = columns.get(index);
        AttributeMetadata data_row = rows.get(rowIndex);

        // The column's ColumnName is the key into the row, lowercased when the row stores
        // lowercase keys.
        String key = col_data.getAt("ColumnName", 0);
        String val;

        // Lowercase keys here.
        if (data_row.hasLowercaseKeys())
        {
            key = key.toLowerCase();
        }

        Object result = null;

        // Get count.
        int cnt = data_row.count(key);
        // No value gives null, one gives it as is, several are concatenated each followed by
        // separator, e.g. a and b give a;b;.
        if (cnt == 0)
        {
            val = null;
        }
        else if (cnt == 1)
        {
            val = data_row.get(key);
        }
        else
        {
            // Create a list.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < cnt; i++)
            {
                sb.append(data_row.getAt(key, i));
                sb.append(separator);
            }

            val = sb.toString();
        }

        return val;
    }

    public void reset()
    {
        // After reset, next and hasCurrent return false.
        rows = null;
        rowIndex = -1;
    }

    public boolean hasRows()
    {
        return (rows.size() > 0);
    }

    public int getRowCount()
    {
        return rows.size();
    }
}
