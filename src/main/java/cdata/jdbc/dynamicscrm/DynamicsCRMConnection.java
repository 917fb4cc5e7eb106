/*
 * Connection type that hands out statements, prepared statements and callable statements built by
 * JdbcObjectFactory around this context. Each of the three factory methods first passes the
 * connection's "rtk" property to KeyChecker.checkRuntimeKey, then sets runtimeChecked to false on
 * the ConnectionInfo this context holds, and only then creates the object.
 */
package cdata.jdbc.dynamicscrm;

import ValviTec.ConnectionInfo;
import ValviTec.JdbcObjectFactory;
import ValviTec.KeyChecker;
import ValviTec.SqlContext;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class DynamicsCRMConnection extends SqlContext implements Connection {

	public DynamicsCRMConnection(ConnectionInfo info) {
	    super(info);
	}

	/* 
	 *  interface Connection:
	 *  
	 */
	
    public Statement createStatement(int i, int j, int k) throws SQLException {
    	validateResultSetOptions(i, j, k);
    	ConnectionInfo internalConnection = this.internalConnection;
    	// One-element array handed to KeyChecker; its contents are not read here after the call.
    	int[] keyResult = new int[1];
    	String rtk = internalConnection.getProperty("rtk");
    	KeyChecker.checkRuntimeKey(74, getClass(), rtk, keyResult);
	    // Cleared after every check, before the factory call, in all three creation methods alike.
	    internalConnection.runtimeChecked = false;
	    return JdbcObjectFactory.createStatement(this);
    }

    public DatabaseMetaData getMetaData() throws SQLException {
		// A new metadata object is built on each call; nothing is cached between calls.
		return new DynamicsCRMDatabaseMetaData(this);
    }

    public PreparedStatement prepareStatement(String preparedStatement) throws SQLException {
    	ConnectionInfo internalConnection = this.internalConnection;
    	int[] keyResult = new int[1];
    	String rtk = internalConnection.getProperty("rtk");
    	KeyChecker.checkRuntimeKey(74, getClass(), rtk, keyResult);
	    internalConnection.runtimeChecked = false;
	    // The SQL text is logged verbatim at level 5 before the prepared statement is created.
	    this.internalConnection.log("PrepareStatement: [" + preparedStatement + "]", 5);
	    return JdbcObjectFactory.createPreparedStatement(preparedStatement, this);
	}

    public CallableStatement prepareCall(String sql) throws SQLException {
    	ConnectionInfo internalConnection = this.internalConnection;
    	int[] keyResult = new int[1];
    	String rtk = internalConnection.getProperty("rtk");
    	KeyChecker.checkRuntimeKey(74, getClass(), rtk, keyResult);
	    internalConnection.runtimeChecked = false;
	    this.internalConnection.log("PrepareCall: [" + sql + "]", 5);
	    return JdbcObjectFactory.createCallableStatement(sql, this);
    }

}
