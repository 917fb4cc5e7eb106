/*
 * Metadata object that returns fixed product name, product version and driver version values,
 * leaving all other answers to BaseMetaData with the SqlContext passed in.
 */
package cdata.jdbc.dynamicscrm;

import ValviTec.BaseMetaData;
import ValviTec.SqlContext;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class DynamicsCRMDatabaseMetaData extends BaseMetaData implements DatabaseMetaData {
    public DynamicsCRMDatabaseMetaData(SqlContext driver) {
    	super(driver);
	}

	/* 
	 * Interface DatabaseMetaData
	 */

	public String getDatabaseProductName() throws SQLException {
		return "CData JDBC Driver for Dynamics CRM 2015";
	}

	public String getDatabaseProductVersion() throws SQLException {
		return "15.0.5815";
	}

	public int getDriverMajorVersion() {
		return 15;
	}

	public int getDriverMinorVersion() {
		return 0;
	}

	public String getDriverVersion() throws SQLException {
		// Built from the two methods above, so it yields "15.0"; changing those changes this
		// string too.
		return getDriverMajorVersion() + "." + getDriverMinorVersion();
	}
}
