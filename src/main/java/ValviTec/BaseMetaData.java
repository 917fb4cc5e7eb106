package ValviTec;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Base of the driver's DatabaseMetaData: the connection it describes and the answers common to
 * every CRM connection. The subclass names the product and its versions.
 */
public abstract class BaseMetaData implements DatabaseMetaData
{
    protected SqlContext connection;

    public BaseMetaData(SqlContext connection) {
        this.connection = connection;
    }

    public Connection getConnection() throws SQLException { return connection; }
    public String getURL() throws SQLException { return connection.internalConnection.url; }
    public String getUserName() throws SQLException { return connection.internalConnection.getProperty("user"); }
    public String getDriverName() throws SQLException { return "CRM JDBC Driver"; }
    public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }
    public int getDatabaseMajorVersion() throws SQLException { return getDriverMajorVersion(); }
    public int getDatabaseMinorVersion() throws SQLException { return getDriverMinorVersion(); }
    public int getJDBCMajorVersion() throws SQLException { return 4; }
    public int getJDBCMinorVersion() throws SQLException { return 0; }
    public String getIdentifierQuoteString() throws SQLException { return "\""; }
    public String getSQLKeywords() throws SQLException { return ""; }
    public String getNumericFunctions() throws SQLException { return ""; }
    public String getStringFunctions() throws SQLException { return ""; }
    public String getSystemFunctions() throws SQLException { return ""; }
    public String getTimeDateFunctions() throws SQLException { return ""; }
    public String getSearchStringEscape() throws SQLException { return "\\"; }
    public String getExtraNameCharacters() throws SQLException { return ""; }
    public String getCatalogSeparator() throws SQLException { return "."; }
    public String getCatalogTerm() throws SQLException { return "catalog"; }
    public String getSchemaTerm() throws SQLException { return "schema"; }
    public String getProcedureTerm() throws SQLException { return "procedure"; }
    public int getSQLStateType() throws SQLException { return DatabaseMetaData.sqlStateSQL; }
    public int getDefaultTransactionIsolation() throws SQLException { return Connection.TRANSACTION_NONE; }
    public int getResultSetHoldability() throws SQLException { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
    public boolean supportsResultSetHoldability(int holdability) throws SQLException { return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT; }
    public boolean supportsResultSetType(int type) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY; }
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY; }
    public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }
    public boolean supportsColumnAliasing() throws SQLException { return true; }
    public boolean supportsGroupBy() throws SQLException { return true; }
    public boolean supportsMinimumSQLGrammar() throws SQLException { return true; }
    public boolean supportsStoredProcedures() throws SQLException { return true; }

    public <T> T unwrap(Class<T> iface) throws SQLException { return DriverSQLException.unwrap(this, iface); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }

    public boolean allProceduresAreCallable() throws SQLException { return false; }
    public boolean allTablesAreSelectable() throws SQLException { return false; }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
    public boolean deletesAreDetected(int p0) throws SQLException { return false; }
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
    public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
    public ResultSet getAttributes(String p0, String p1, String p2, String p3) throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getBestRowIdentifier(String p0, String p1, String p2, int p3, boolean p4) throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getCatalogs() throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getClientInfoProperties() throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getColumnPrivileges(String p0, String p1, String p2, String p3) throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getCrossReference(String p0, String p1, String p2, String p3, String p4, String p5) throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getExportedKeys(String p0, String p1, String p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getFunctionColumns(String p0, String p1, String p2, String p3) throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getFunctions(String p0, String p1, String p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getImportedKeys(String p0, String p1, String p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getIndexInfo(String p0, String p1, String p2, boolean p3, boolean p4) throws SQLException { throw DriverSQLException.notSupported(); }
    public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
    public int getMaxCatalogNameLength() throws SQLException { return 0; }
    public int getMaxCharLiteralLength() throws SQLException { return 0; }
    public int getMaxColumnNameLength() throws SQLException { return 0; }
    public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
    public int getMaxColumnsInIndex() throws SQLException { return 0; }
    public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
    public int getMaxColumnsInSelect() throws SQLException { return 0; }
    public int getMaxColumnsInTable() throws SQLException { return 0; }
    public int getMaxConnections() throws SQLException { return 0; }
    public int getMaxCursorNameLength() throws SQLException { return 0; }
    public int getMaxIndexLength() throws SQLException { return 0; }
    public int getMaxProcedureNameLength() throws SQLException { return 0; }
    public int getMaxRowSize() throws SQLException { return 0; }
    public int getMaxSchemaNameLength() throws SQLException { return 0; }
    public int getMaxStatementLength() throws SQLException { return 0; }
    public int getMaxStatements() throws SQLException { return 0; }
    public int getMaxTableNameLength() throws SQLException { return 0; }
    public int getMaxTablesInSelect() throws SQLException { return 0; }
    public int getMaxUserNameLength() throws SQLException { return 0; }
    public ResultSet getPrimaryKeys(String p0, String p1, String p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getProcedureColumns(String p0, String p1, String p2, String p3) throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getPseudoColumns(String p0, String p1, String p2, String p3) throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getSchemas() throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getSchemas(String p0, String p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getSuperTables(String p0, String p1, String p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getSuperTypes(String p0, String p1, String p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getTablePrivileges(String p0, String p1, String p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getTableTypes() throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getTypeInfo() throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getUDTs(String p0, String p1, String p2, int[] p3) throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getVersionColumns(String p0, String p1, String p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public boolean insertsAreDetected(int p0) throws SQLException { return false; }
    public boolean isCatalogAtStart() throws SQLException { return false; }
    public boolean locatorsUpdateCopy() throws SQLException { return false; }
    public boolean nullPlusNonNullIsNull() throws SQLException { return false; }
    public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
    public boolean nullsAreSortedAtStart() throws SQLException { return false; }
    public boolean nullsAreSortedHigh() throws SQLException { return false; }
    public boolean nullsAreSortedLow() throws SQLException { return false; }
    public boolean othersDeletesAreVisible(int p0) throws SQLException { return false; }
    public boolean othersInsertsAreVisible(int p0) throws SQLException { return false; }
    public boolean othersUpdatesAreVisible(int p0) throws SQLException { return false; }
    public boolean ownDeletesAreVisible(int p0) throws SQLException { return false; }
    public boolean ownInsertsAreVisible(int p0) throws SQLException { return false; }
    public boolean ownUpdatesAreVisible(int p0) throws SQLException { return false; }
    public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean storesMixedCaseIdentifiers() throws SQLException { return false; }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean storesUpperCaseIdentifiers() throws SQLException { return false; }
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { return false; }
    public boolean supportsANSI92FullSQL() throws SQLException { return false; }
    public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
    public boolean supportsAlterTableWithAddColumn() throws SQLException { return false; }
    public boolean supportsAlterTableWithDropColumn() throws SQLException { return false; }
    public boolean supportsBatchUpdates() throws SQLException { return false; }
    public boolean supportsCatalogsInDataManipulation() throws SQLException { return false; }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { return false; }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
    public boolean supportsConvert() throws SQLException { return false; }
    public boolean supportsConvert(int p0, int p1) throws SQLException { return false; }
    public boolean supportsCoreSQLGrammar() throws SQLException { return false; }
    public boolean supportsCorrelatedSubqueries() throws SQLException { return false; }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return false; }
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
    public boolean supportsExpressionsInOrderBy() throws SQLException { return false; }
    public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
    public boolean supportsFullOuterJoins() throws SQLException { return false; }
    public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
    public boolean supportsGroupByBeyondSelect() throws SQLException { return false; }
    public boolean supportsGroupByUnrelated() throws SQLException { return false; }
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { return false; }
    public boolean supportsLikeEscapeClause() throws SQLException { return false; }
    public boolean supportsLimitedOuterJoins() throws SQLException { return false; }
    public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean supportsMultipleOpenResults() throws SQLException { return false; }
    public boolean supportsMultipleResultSets() throws SQLException { return false; }
    public boolean supportsMultipleTransactions() throws SQLException { return false; }
    public boolean supportsNamedParameters() throws SQLException { return false; }
    public boolean supportsNonNullableColumns() throws SQLException { return false; }
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return false; }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return false; }
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return false; }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return false; }
    public boolean supportsOrderByUnrelated() throws SQLException { return false; }
    public boolean supportsOuterJoins() throws SQLException { return false; }
    public boolean supportsPositionedDelete() throws SQLException { return false; }
    public boolean supportsPositionedUpdate() throws SQLException { return false; }
    public boolean supportsSavepoints() throws SQLException { return false; }
    public boolean supportsSchemasInDataManipulation() throws SQLException { return false; }
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { return false; }
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return false; }
    public boolean supportsSchemasInProcedureCalls() throws SQLException { return false; }
    public boolean supportsSchemasInTableDefinitions() throws SQLException { return false; }
    public boolean supportsSelectForUpdate() throws SQLException { return false; }
    public boolean supportsStatementPooling() throws SQLException { return false; }
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
    public boolean supportsSubqueriesInComparisons() throws SQLException { return false; }
    public boolean supportsSubqueriesInExists() throws SQLException { return false; }
    public boolean supportsSubqueriesInIns() throws SQLException { return false; }
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { return false; }
    public boolean supportsTableCorrelationNames() throws SQLException { return false; }
    public boolean supportsTransactionIsolationLevel(int p0) throws SQLException { return false; }
    public boolean supportsTransactions() throws SQLException { return false; }
    public boolean supportsUnion() throws SQLException { return false; }
    public boolean supportsUnionAll() throws SQLException { return false; }
    public boolean updatesAreDetected(int p0) throws SQLException { return false; }
    public boolean usesLocalFilePerTable() throws SQLException { return false; }
    public boolean usesLocalFiles() throws SQLException { return false; }
    /** The tables whose names match the pattern (% and _ as in LIKE); every table is of type TABLE. */
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        List<AttributeMetadata> rows = new ArrayList<AttributeMetadata>();
        if (types == null || Arrays.asList(types).contains("TABLE")) {
            for (AttributeMetadata table : tables(tableNamePattern)) {
                rows.add(row("TABLE_CAT", null, "TABLE_SCHEM", null, "TABLE_NAME", table.get("TableName"), "TABLE_TYPE", "TABLE", "REMARKS", null));
            }
        }
        return result(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS");
    }

    /** The columns of the matching tables, as sys_tablecolumns describes them. */
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        List<AttributeMetadata> rows = new ArrayList<AttributeMetadata>();
        try {
            for (AttributeMetadata table : tables(tableNamePattern)) {
                int ordinal = 0;
                for (AttributeMetadata column : connection.internalConnection.getColumns(table.get("TableName"))) {
                    ordinal++;
                    if (!matches(columnNamePattern, column.get("ColumnName"))) continue;
                    AttributeMetadata type = row("ColumnName", column.get("ColumnName"), "DataType", column.get("SystemDataType"));
                    rows.add(row("TABLE_CAT", null, "TABLE_SCHEM", null, "TABLE_NAME", table.get("TableName"), "COLUMN_NAME", column.get("ColumnName"),
                        "DATA_TYPE", String.valueOf(new GeneralDescription(Collections.singletonList(type), null, null).getColumnType(1)),
                        "TYPE_NAME", column.get("SystemDataType"), "COLUMN_SIZE", column.get("ColumnSize"), "REMARKS", column.get("Description"),
                        "NULLABLE", String.valueOf("true".equalsIgnoreCase(column.get("IsKey")) ? columnNoNulls : columnNullable),
                        "ORDINAL_POSITION", String.valueOf(ordinal), "IS_NULLABLE", "true".equalsIgnoreCase(column.get("IsKey")) ? "NO" : "YES",
                        "IS_AUTOINCREMENT", "NO", "IS_GENERATEDCOLUMN", "NO", "IS_KEY", column.get("IsKey"), "IS_READONLY", column.get("IsReadOnly")));
                }
            }
        } catch (ConnectorException e) {
            throw new DriverSQLException(e.getMessage());
        }
        // The columns JDBC defines, in its order, then the key and read-only flags of the CRM column.
        return result(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH",
            "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH",
            "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE", "IS_AUTOINCREMENT",
            "IS_GENERATEDCOLUMN", "IS_KEY", "IS_READONLY");
    }

    /** The stored procedures: the .rsb scripts of the registry, described by their rsb:info title. */
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        List<AttributeMetadata> rows = new ArrayList<AttributeMetadata>();
        try {
            for (String name : ScriptRegistry.getDefault().getScriptNames()) {
                if (!name.toUpperCase().endsWith(".RSB")) continue;
                String procedure = name.substring(0, name.length() - 4);
                if (matches(procedureNamePattern, procedure)) {
                    rows.add(row("PROCEDURE_CAT", null, "PROCEDURE_SCHEM", null, "PROCEDURE_NAME", procedure, "REMARKS", null,
                        "PROCEDURE_TYPE", String.valueOf(DatabaseMetaData.procedureReturnsResult)));
                }
            }
        } catch (ConnectorException e) {
            throw new DriverSQLException(e.getMessage());
        }
        return result(rows, "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "REMARKS", "PROCEDURE_TYPE");
    }

    private List<AttributeMetadata> tables(String pattern) throws SQLException {
        List<AttributeMetadata> found = new ArrayList<AttributeMetadata>();
        try {
            for (AttributeMetadata table : connection.internalConnection.getTables()) {
                if (matches(pattern, table.get("TableName"))) found.add(table);
            }
        } catch (ConnectorException e) {
            throw new DriverSQLException(e.getMessage());
        }
        return found;
    }

    /** A LIKE pattern (% any text, _ one character), without case; null matches everything. */
    private static boolean matches(String pattern, String name) {
        if (pattern == null) return true;
        String regex = ("\\Q" + pattern + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return name != null && Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(name).matches();
    }

    private static AttributeMetadata row(String... namesAndValues) {
        AttributeMetadata row = new AttributeMetadata();
        for (int i = 0; i < namesAndValues.length; i += 2) row.set(namesAndValues[i], namesAndValues[i + 1]);
        return row;
    }

    private ResultSet result(List<AttributeMetadata> rows, String... columns) throws SQLException {
        List<AttributeMetadata> schema = new ArrayList<AttributeMetadata>();
        for (String column : columns) schema.add(row("ColumnName", column));
        return new QueryResultImpl(rows, schema, null, null); // metadata, not a table's rows: no trial row limit
    }
}
