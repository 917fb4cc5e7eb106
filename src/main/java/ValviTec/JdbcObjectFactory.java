/*
 * Builds the driver's connections, statements, result sets, column descriptions and query results,
 * choosing at runtime between reflective and direct construction. detectJdbc4 probes once for
 * java.sql.NClob, then either looks up every constructor by class name into the static fields or
 * caches only the non-JDBC 4 connection constructor. Each create method calls detectJdbc4 first,
 * so whichever factory call comes first fills the cache, then uses the cached constructor when the
 * flag is true and calls the constructor directly otherwise; connections always go through a
 * cached constructor. Any failure is rethrown as DriverSQLException carrying the caught
 * exception's message.
 */
package ValviTec;

import java.lang.reflect.Constructor;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.List;

public class JdbcObjectFactory {
    /**
     * All constructor fields stay null until detectJdbc4 runs, and on the non-JDBC 4 path only
     * this one is ever filled.
     */
    private static Constructor<?> plainConnectionCtor = null;
    private static Constructor<?> connectionCtor = null;
    private static Constructor<?> emptyResultSetCtor = null;
    private static Constructor<?> emptyResultSetIntCtor = null;
    private static Constructor<?> cacheResultSetCtor = null;
    private static Constructor<?> proxyResultSetCtor = null;
    private static Constructor<?> preparedStatementCtor = null;
    private static Constructor<?> callableStatementCtor = null;
    private static Constructor<?> generalDescriptionListCtor = null;
    private static Constructor<?> generalDescriptionArrayCtor = null;
    private static Constructor<?> queryResultHashCtor = null;
    private static Constructor<?> queryResultHashNoFlagCtor = null;
    private static Constructor<?> queryResultListCtor = null;
    private static Constructor<?> statementCtor = null;
    
    /**
     * A preset true makes detectJdbc4 skip the NClob probe, while a preset false does not prevent
     * the probe.
     */
    private static boolean jdbc4Available = false;

    /**
     * Before the first successful detection this only decides whether the probe runs; afterwards
     * detectJdbc4 returns the new value as is, which switches the create methods between their
     * reflective and direct branches without loading the other branch's constructors.
     */
    public static void setJdbc4Available(boolean value) {
        jdbc4Available = value;
    }

    public static boolean detectJdbc4() throws SQLException {
        // Detection counts as done once either connection constructor is cached; if a lookup
        // throws before one of them is set, the next call runs the whole detection again.
        if ((plainConnectionCtor != null) || (null != connectionCtor))
            return jdbc4Available;

        if (!jdbc4Available) {
            // java.sql.NClob is only present on JDBC 4 runtimes
            try {
                // A missing class throws ClassNotFoundException, which the catch turns into a
                // false flag.
                Class.forName("java.sql.NClob");
                jdbc4Available = true;
            } catch (Exception e) {
                jdbc4Available = false;
            }
        }

        if (jdbc4Available) {
            try {
            	
                // Each lookup names an exact public parameter list, so a mismatch throws
                // NoSuchMethodException and ends up as a DriverSQLException.
                emptyResultSetCtor = Class.forName(("ValviTec.EmptyResultSetImpl")).getConstructor();
               
                // The primitive int parameter is matched with Integer.TYPE, so newInstance must be
                // given a boxed Integer, as createEmptyResultSet(int) does.
                emptyResultSetIntCtor = Class.forName(("ValviTec.EmptyResultSetImpl")).getConstructor(new Class[] {Integer.TYPE});
                cacheResultSetCtor = Class.forName(("ValviTec.CacheResultSetImpl")).getConstructor(new Class[] {QueryContext.class, ResultSet.class});
                proxyResultSetCtor = Class.forName(("ValviTec.ProxyResultSetImpl")).getConstructor(new Class[] {ResultSetBase.class, ColumnInfo.class, ColumnInfo.class, ConnectionInfo.class});
                // The connection constructor is looked up after most others, so a failure in an
                // earlier lookup leaves it null and detection is retried on the next call.
                connectionCtor = Class.forName(("cdata.jdbc.dynamicscrm.DynamicsCRMConnection")).getConstructor(new Class[]{ConnectionInfo.class});
                preparedStatementCtor = Class.forName(("ValviTec.PreparedStatementImpl")).getConstructor(new Class[] {String.class, SqlContext.class});
                callableStatementCtor = Class.forName(("ValviTec.CrmCallableStatement")).getConstructor(new Class[] {String.class, SqlContext.class});
                // This overload and the next differ only in the first parameter type, List versus
                // String[].
                generalDescriptionListCtor = Class.forName(("ValviTec.GeneralDescription")).getConstructor(new Class[] {List.class, ColumnDescriptor[].class, ParameterInfo.class});
                generalDescriptionArrayCtor = Class.forName(("ValviTec.GeneralDescription")).getConstructor(new Class[] {String[].class, ColumnDescriptor[].class, ParameterInfo.class});
                // This overload and the next differ only in the trailing Boolean.TYPE parameter.
                queryResultHashCtor = Class.forName(("ValviTec.QueryResultImpl")).getConstructor(new Class[] {List.class, Hashtable.class, QueryMetadata.class, ConnectionInfo.class, Boolean.TYPE});
                queryResultHashNoFlagCtor = Class.forName(("ValviTec.QueryResultImpl")).getConstructor(new Class[] {List.class, Hashtable.class, QueryMetadata.class, ConnectionInfo.class});
                queryResultListCtor = Class.forName(("ValviTec.QueryResultImpl")).getConstructor(new Class[] {List.class, List.class, ConnectionInfo.class, SelectStatement.class});
                statementCtor = Class.forName(("ValviTec.StatementImpl")).getConstructor(new Class[] {SqlContext.class});
            } catch (Exception e) {
                throw new DriverSQLException(e.getMessage());
            }
        } else {
            try {
                // On this path only the connection is created reflectively; the other create
                // methods call their constructors directly.
                plainConnectionCtor = Class.forName(("cdata.jdbc.dynamicscrm." + ("DynamicsCRM") + "Connection")).getConstructor(new Class[] {ConnectionInfo.class});

            } catch (Exception e) {
                // Unlike the JDBC 4 branch, the message here is prefixed so a lookup failure can
                // be told apart from a construction failure.
                throw new DriverSQLException("Unable to load JDBC type: " + e.getMessage());
            }
        }
        
        return jdbc4Available;
    }

    /**
     * Detection runs on every factory call; after the first success it costs only the null checks
     * at the top of detectJdbc4.
     */
    public static ResultSetBase createEmptyResultSet() throws SQLException {
        boolean isJdbc4 = detectJdbc4();

        try {
            if (isJdbc4) {
                return (ResultSetBase)emptyResultSetCtor.newInstance();
            }

            return new EmptyResultSetImpl();
        } catch (Exception e) {
            throw new DriverSQLException(e.getMessage());
        }
    }

    public static ResultSetBase createEmptyResultSet(int resultSetType) throws SQLException {
        boolean isJdbc4 = detectJdbc4();

        try {
            if (isJdbc4) {
                // The int argument is boxed for newInstance and unboxed back to int by reflection.
                return (ResultSetBase)emptyResultSetIntCtor.newInstance(new Object[] {Integer.valueOf(resultSetType)});
            }

            return new EmptyResultSetImpl(resultSetType);
        } catch (Exception e) {
            throw new DriverSQLException(e.getMessage());
        }
    }

    public static ResultSetBase createCacheResultSet(QueryContext queryContext, ResultSet sourceResultSet) throws SQLException {
        boolean isJdbc4 = detectJdbc4();

        try {
            if (isJdbc4) {
                return (ResultSetBase)cacheResultSetCtor.newInstance(new Object[] {queryContext, sourceResultSet});
            }

            return new CacheResultSetImpl(queryContext, sourceResultSet);
        } catch (Exception e) {
            throw new DriverSQLException(e.getMessage());
        }
    }

    public static ResultSetBase createProxyResultSet(ResultSetBase innerResultSet, ColumnInfo schemaRowCountColumn, ColumnInfo schemaNameColumn, ConnectionInfo connectionInfo) throws SQLException {
        boolean isJdbc4 = detectJdbc4();

        try {
            if (isJdbc4) {
                return (ResultSetBase)proxyResultSetCtor.newInstance(new Object[] {innerResultSet, schemaRowCountColumn, schemaNameColumn, connectionInfo});
            }

            return new ProxyResultSetImpl(innerResultSet, schemaRowCountColumn, schemaNameColumn, connectionInfo);
        } catch (Exception e) {
            throw new DriverSQLException(e.getMessage());
        }
    }

    /**
     * Both branches construct reflectively here, so this depends on detectJdbc4 having cached the
     * constructor for the branch the flag selects.
     */
    public static Connection createConnection(ConnectionInfo connectionInfo) throws SQLException {
        boolean isJdbc4 = detectJdbc4();

        try {
            if (isJdbc4) {
                return (Connection)connectionCtor.newInstance(new Object[] {connectionInfo});
            }

            return (Connection)plainConnectionCtor.newInstance(new Object[]{connectionInfo});
        } catch (Exception e) {
            throw new DriverSQLException(e.getMessage());
        }
    }

    
    public static PreparedStatement createPreparedStatement(String query, SqlContext context) throws SQLException {
    	boolean isJdbc4 = detectJdbc4();
    	try {
    		if (isJdbc4) {
    			return (PreparedStatement)preparedStatementCtor.newInstance(new Object[] {query, context});
    		}
    		else {
    			return new PreparedStatementImpl(query, context);
    		}
    	} catch (Exception e) {
    		throw new DriverSQLException(e.getMessage());
    	}
    }

    public static CallableStatement createCallableStatement(String query, SqlContext context) throws SQLException {
    	boolean isJdbc4 = detectJdbc4();
    	try {
    		if (isJdbc4) {
    			return (CallableStatement)callableStatementCtor.newInstance(new Object[] {query, context});
    		}
    		else {
    			return new CrmCallableStatement(query, context);
    		}
    	} catch (Exception e) {
    		throw new DriverSQLException(e.getMessage());
    	}
    }

    
    
    /**
     * Chosen over the String[] overload by the static type of the first argument, which also picks
     * the matching cached constructor.
     */
    public static GeneralDescription createGeneralDescription(List<AttributeMetadata> nativeColumns, ColumnDescriptor[] userColumns, ParameterInfo parameters) throws SQLException {
        boolean isJdbc4 = detectJdbc4();

        try {
            if (isJdbc4) {
                return (GeneralDescription)generalDescriptionListCtor.newInstance(new Object[] {nativeColumns, userColumns, parameters});
            }

            return new GeneralDescription(nativeColumns, userColumns, parameters);
        } catch (Exception e) {
            throw new DriverSQLException(e.getMessage());
        }
    }

    public static GeneralDescription createGeneralDescription(String[] currentGroup, ColumnDescriptor[] userColumns, ParameterInfo parameters) throws SQLException {
        boolean isJdbc4 = detectJdbc4();

        try {
            if (isJdbc4) {
                return (GeneralDescription)generalDescriptionArrayCtor.newInstance(new Object[] {currentGroup, userColumns, parameters});
            }

            return new GeneralDescription(currentGroup, userColumns, parameters);
        } catch (Exception e) {
            throw new DriverSQLException(e.getMessage());
        }
    }

    public static QueryResultImpl createQueryResult(List<AttributeMetadata> nativeColumns, Hashtable<String, List<AttributeMetadata>> aggregateColumns, QueryMetadata metadata, ConnectionInfo connectionInfo, boolean supportExpressionAliases) throws SQLException {
        boolean isJdbc4 = detectJdbc4();

        try {
            if (isJdbc4) {
                // The boolean is boxed so it can go in the Object array; reflection unboxes it for
                // the Boolean.TYPE parameter.
                return (QueryResultImpl)queryResultHashCtor.newInstance(new Object[] {nativeColumns, aggregateColumns, metadata, connectionInfo, Boolean.valueOf(supportExpressionAliases)});
            }

            return new QueryResultImpl(nativeColumns, aggregateColumns, metadata, connectionInfo, supportExpressionAliases);
        } catch (Exception e) {
            throw new DriverSQLException(e.getMessage());
        }
    }

    public static QueryResultImpl createQueryResult(List<AttributeMetadata> nativeColumns, Hashtable<String, List<AttributeMetadata>> aggregateColumns, QueryMetadata metadata, ConnectionInfo connectionInfo) throws SQLException {
        boolean isJdbc4 = detectJdbc4();

        try {
            if (isJdbc4) {
                return (QueryResultImpl)queryResultHashNoFlagCtor.newInstance(new Object[] {nativeColumns, aggregateColumns, metadata, connectionInfo});
            }

            return new QueryResultImpl(nativeColumns, aggregateColumns, metadata, connectionInfo);
        } catch (Exception e) {
            throw new DriverSQLException(e.getMessage());
        }
    }

    /**
     * Matches the constructor taking two Lists, so it cannot be confused with the Hashtable
     * overloads above.
     */
    public static QueryResultImpl createQueryResult(List<AttributeMetadata>nativeColumns,
    		List<AttributeMetadata> tempColDescriptions, 
    		ConnectionInfo connectionInfo,
    		SelectStatement selectStatement) throws SQLException{
    	boolean isJdbc4 = detectJdbc4();
    	
    	try {
    		if (isJdbc4) {
    			return (QueryResultImpl)queryResultListCtor.newInstance(new Object[] {nativeColumns, tempColDescriptions, connectionInfo, selectStatement});
    		}
    		return new QueryResultImpl(nativeColumns, tempColDescriptions, connectionInfo, selectStatement);
    	}
    	catch (Exception e) {
    		throw new DriverSQLException(e.getMessage());
    	}
    }
    
    public static Statement createStatement(SqlContext context) throws SQLException {
        boolean isJdbc4 = detectJdbc4();

        try {
            if (isJdbc4) {
                return (Statement)statementCtor.newInstance(new Object[] {context});
            }

            return new StatementImpl(context);
        } catch (Exception e) {
            throw new DriverSQLException(e.getMessage());
        }
    }
}
