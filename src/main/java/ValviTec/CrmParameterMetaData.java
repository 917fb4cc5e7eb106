/*
 * Keeps a name, an SQL type and a mode for each parameter of a callable statement, addressed by
 * JDBC's 1-based index. setParameterCount sizes the store first and fills in VARCHAR inputs named
 * by their position. setParameterNames and setParameterMode then adjust slots that already exist,
 * so calling them before the count is set reaches fewer parameters, or makes setParameterMode
 * throw. The getters check the index and read the same slot of each list.
 */
package ValviTec;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Parameters of a callable statement: their names, SQL types and modes, by 1-based index.
 */
public class CrmParameterMetaData implements ParameterMetaData
{
    private final SqlContext connection;
    /**
     * The three lists always hold one entry per parameter, and entry i belongs to parameter i + 1.
     * Only setParameterCount changes their size, and it changes all three together.
     */
    private final List<String> names = new ArrayList<String>();
    private final List<Integer> types = new ArrayList<Integer>();
    private final List<Integer> modes = new ArrayList<Integer>();

    public CrmParameterMetaData(SqlContext connection) {
        this.connection = connection;
    }

    /** Grows or shrinks to the count; new parameters are VARCHAR inputs named by their index. */
    public void setParameterCount(int count) {
        // Shrinking drops entries from the end, so a parameter whose index stays in range keeps
        // its name, type and mode.
        while (names.size() > count) {
            names.remove(names.size() - 1);
            types.remove(types.size() - 1);
            modes.remove(modes.size() - 1);
        }
        while (names.size() < count) {
            // Example: growing from 2 to 4 adds parameters named "3" and "4", each a VARCHAR
            // input.
            names.add(String.valueOf(names.size() + 1));
            types.add(Integer.valueOf(Types.VARCHAR));
            modes.add(Integer.valueOf(parameterModeIn));
        }
    }

    /** Names the parameters after the entries, in order (a procedure's inputs, then its outputs). */
    public void setParameterNames(List<ParameterEntry> parameters) {
        // Only the first min(entries, count) slots are renamed; extra entries are ignored, and
        // extra slots keep their index names.
        for (int i = 0; i < parameters.size() && i < names.size(); i++) {
            names.set(i, parameters.get(i).name);
        }
    }

    public void validateIndex(int index) throws SQLException {
        // Index 0, negative indexes and indexes past the count throw DriverSQLException, since
        // JDBC indexes start at 1.
        if (index < 1 || index > names.size()) {
            throw new DriverSQLException("The index '" + index + "' is out of range.");
        }
    }

    /** Registers the parameter as an output of the given SQL type. */
    public void setParameterMode(int index, int sqlType) throws SQLException {
        validateIndex(index);
        // Once a parameter is set as an output it stays one; only shrinking the count below it and
        // growing it again turns it back into a VARCHAR input.
        modes.set(index - 1, Integer.valueOf(parameterModeOut));
        types.set(index - 1, Integer.valueOf(sqlType));
    }

    public String getParameterName(int index) throws SQLException {
        validateIndex(index);
        return names.get(index - 1);
    }

    public int getParameterCount() throws SQLException { return names.size(); }
    public int getParameterType(int index) throws SQLException { validateIndex(index); return types.get(index - 1).intValue(); }
    public int getParameterMode(int index) throws SQLException { validateIndex(index); return modes.get(index - 1).intValue(); }
    public int isNullable(int index) throws SQLException { validateIndex(index); return parameterNullable; }
    /**
     * These return fixed values for any index without a range check. The type name and class name
     * stay VARCHAR and String whatever type setParameterMode recorded.
     */
    public boolean isSigned(int index) throws SQLException { return false; }
    public int getPrecision(int index) throws SQLException { return 0; }
    public int getScale(int index) throws SQLException { return 0; }
    public String getParameterTypeName(int index) throws SQLException { return "VARCHAR"; }
    public String getParameterClassName(int index) throws SQLException { return "java.lang.String"; }

    public <T> T unwrap(Class<T> iface) throws SQLException { return DriverSQLException.unwrap(this, iface); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
}
