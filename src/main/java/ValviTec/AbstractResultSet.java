/*
 * Reads the rows of a table query one page at a time. The columns come from the row set's schema
 * rows, and the rows of the current page are AttributeMetadata records. A subclass fills
 * attributes and rowSet and then calls initialize, which puts the cursor before the first row and
 * takes the paging marker from the page's last row. moveNext walks the page and, while a marker is
 * held, fetches the next page. findColumn and getMetaData both read rowSet.schemaRows, so rowSet
 * must be set before either is called.
 */
package ValviTec;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Base of the result sets that read the rows of a table query page by page. The columns are the
 * schema rows of the row set; the rows of the current page are the attributes.
 */
public abstract class AbstractResultSet extends ResultSetBase
{
    protected ConnectionInfo connectionInfo;
    protected List<AttributeMetadata> attributes;
    protected RowSet rowSet;
    /** Index of the current row in the page; -1 before the first row. */
    protected int rowIndex = -1;
    /** The marker that fetches the next page, or null when the current page is the last. */
    protected String pagingCookie;

    /** Moves to the next row, fetching the next page when the current one is used up. */
    public abstract boolean moveNext() throws Exception;

    /**
     * Positions the result before its first row; the last row of the page tells whether more
     * pages follow (rows@next).
     */
    protected void initialize() {
        rowIndex = -1;
        position = 0;
        // The marker is read again on every initialize, so each new page decides for itself
        // whether another page follows.
        pagingCookie = nextPageMarker(attributes);
    }

    /**
     * Only the last row of the page is checked for rows@next, and null and empty both mean no
     * further page. For example, a page whose last row has rows@next set to "" gives null, and
     * paging stops.
     */
    static String nextPageMarker(List<AttributeMetadata> page) {
        if (page == null || page.isEmpty()) return null;
        String marker = page.get(page.size() - 1).get("rows@next");
        return marker == null || marker.length() == 0 ? null : marker;
    }

    /** The result set that holds the rows. */
    public ResultSet unwrap() {
        return this;
    }

    /** The 1-based index of the column, or -1 when no column has that name. */
    public int findColumn(String columnLabel) throws SQLException {
        // Each schema row is compared in order, ignoring case, so the first of two columns with
        // the same name wins. The result is 1-based: a match on the third schema row returns 3.
        for (int i = 0; i < rowSet.schemaRows.size(); i++) {
            if (columnLabel.equalsIgnoreCase(columnName(rowSet.schemaRows.get(i)))) return i + 1;
        }
        // No match returns -1 instead of throwing, so a caller must check the result before using
        // it as a column index.
        return -1;
    }

    private static String columnName(Hashtable schemaRow) {
        // COLUMN_NAME wins when it is present, and ColumnName is the fallback. The result is null
        // when neither key is set.
        Object name = schemaRow.get("COLUMN_NAME");
        return (String) (name == null ? schemaRow.get("ColumnName") : name);
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        List<AttributeMetadata> columns = new ArrayList<AttributeMetadata>();
        // Each schema row becomes one description record that holds every key and value as text.
        for (Hashtable schemaRow : rowSet.schemaRows) {
            AttributeMetadata column = new AttributeMetadata();
            for (Object entry : schemaRow.entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                column.set(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
            // This overwrites any ColumnName value copied from the row with the resolved name, so
            // every column is described under ColumnName whichever key the schema used.
            column.set("ColumnName", columnName(schemaRow));
            columns.add(column);
        }
        return new GeneralDescription(columns, null, null);
    }

    /** The text of the column as UTF-8 bytes. */
    protected byte[] readBytes(Integer columnIndex) throws SQLException {
        String value = getString(columnIndex.intValue());
        // A null column value stays null instead of becoming an empty array.
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }
}
