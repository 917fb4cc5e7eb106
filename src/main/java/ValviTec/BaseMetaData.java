/*
 * Answers JDBC metadata questions for one driver connection. Fixed capabilities are constants,
 * while tables, columns, keys, foreign keys and procedures are built from the connection's table
 * and column listings and from the script registry. Each catalog method collects rows as
 * AttributeMetadata name-value maps made by row(), filters names through the LIKE-style matches(),
 * and passes the rows with an ordered column list to result(). Keys, indexes, best row identifiers
 * and foreign keys all derive from the columns flagged IsKey. Catalog and schema arguments are
 * ignored, and a ConnectorException from any lookup is rethrown as DriverSQLException.
 */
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
    /**
     * The SqlContext being described. Its internalConnection supplies the URL, the user property
     * and the table and column listings.
     */
    protected SqlContext connection;

    public BaseMetaData(SqlContext connection) {
        this.connection = connection;
    }

    /**
     * Returns the SqlContext itself, which is therefore the Connection the caller opened.
     */
    public Connection getConnection() throws SQLException { return connection; }
    public String getURL() throws SQLException { return connection.internalConnection.url; }
    public String getUserName() throws SQLException { return connection.internalConnection.getProperty("user"); }
    public String getDriverName() throws SQLException { return "CRM JDBC Driver"; }
    public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }
    /**
     * The database version reported is the driver version that the subclass gives.
     */
    public int getDatabaseMajorVersion() throws SQLException { return getDriverMajorVersion(); }
    public int getDatabaseMinorVersion() throws SQLException { return getDriverMinorVersion(); }
    public int getJDBCMajorVersion() throws SQLException { return 4; }
    public int getJDBCMinorVersion() throws SQLException { return 0; }
    public String getIdentifierQuoteString() throws SQLException { return "\""; }
    /**
     * Empty strings advertise no extra keywords or functions beyond standard SQL.
     */
    public String getSQLKeywords() throws SQLException { return ""; }
    public String getNumericFunctions() throws SQLException { return ""; }
    public String getStringFunctions() throws SQLException { return ""; }
    public String getSystemFunctions() throws SQLException { return ""; }
    public String getTimeDateFunctions() throws SQLException { return ""; }
    /**
     * The backslash given here is the escape that matches() honours before %, _ and itself.
     */
    public String getSearchStringEscape() throws SQLException { return "\\"; }
    public String getExtraNameCharacters() throws SQLException { return ""; }
    public String getCatalogSeparator() throws SQLException { return "."; }
    public String getCatalogTerm() throws SQLException { return "catalog"; }
    public String getSchemaTerm() throws SQLException { return "schema"; }
    public String getProcedureTerm() throws SQLException { return "procedure"; }
    public int getSQLStateType() throws SQLException { return DatabaseMetaData.sqlStateSQL; }
    /**
     * TRANSACTION_NONE agrees with supportsTransactions returning false.
     */
    public int getDefaultTransactionIsolation() throws SQLException { return Connection.TRANSACTION_NONE; }
    public int getResultSetHoldability() throws SQLException { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
    /**
     * Only forward-only, read-only cursors held over commit are accepted, which matches the
     * answers given by getResultSetHoldability.
     */
    public boolean supportsResultSetHoldability(int holdability) throws SQLException { return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT; }
    public boolean supportsResultSetType(int type) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY; }
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY; }
    public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }
    public boolean supportsColumnAliasing() throws SQLException { return true; }
    public boolean supportsGroupBy() throws SQLException { return true; }
    public boolean supportsMinimumSQLGrammar() throws SQLException { return true; }
    public boolean supportsStoredProcedures() throws SQLException { return true; }

    public <T> T unwrap(Class<T> iface) throws SQLException { return DriverSQLException.unwrap(this, iface); }
    /**
     * True only when this object itself implements iface, because no wrapped delegate is
     * consulted.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }

    public boolean allProceduresAreCallable() throws SQLException { return false; }
    public boolean allTablesAreSelectable() throws SQLException { return false; }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
    public boolean deletesAreDetected(int p0) throws SQLException { return false; }
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
    public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
    /**
     * Unsupported catalog queries throw rather than returning an empty result set.
     */
    public ResultSet getAttributes(String p0, String p1, String p2, String p3) throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getCatalogs() throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getClientInfoProperties() throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getColumnPrivileges(String p0, String p1, String p2, String p3) throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getFunctionColumns(String p0, String p1, String p2, String p3) throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getFunctions(String p0, String p1, String p2) throws SQLException { throw DriverSQLException.notSupported(); }
    /**
     * In JDBC a zero maximum means the limit is unknown or there is none.
     */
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
    public ResultSet getPseudoColumns(String p0, String p1, String p2, String p3) throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getSchemas() throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getSchemas(String p0, String p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getSuperTables(String p0, String p1, String p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getSuperTypes(String p0, String p1, String p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getTablePrivileges(String p0, String p1, String p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getTableTypes() throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getTypeInfo() throws SQLException { throw DriverSQLException.notSupported(); }
    public ResultSet getUDTs(String p0, String p1, String p2, int[] p3) throws SQLException { throw DriverSQLException.notSupported(); }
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
        // A null types array means all types. Every table is reported as TABLE, so an array that
        // lacks that exact, case-sensitive string still yields a result set with the five columns
        // but no rows.
        if (types == null || Arrays.asList(types).contains("TABLE")) {
            for (AttributeMetadata table : tables(tableNamePattern)) {
                // Row values are keyed by column name, and the catalog and schema are always null.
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
                // ordinal counts every column of the table, including the ones the column pattern
                // filters out, so ORDINAL_POSITION stays the column's place in the full table. For
                // example, a pattern that matches only the third column reports 3.
                int ordinal = 0;
                for (AttributeMetadata column : connection.internalConnection.getColumns(table.get("TableName"))) {
                    ordinal++;
                    if (!matches(columnNamePattern, column.get("ColumnName"))) continue;
                    // Both NULLABLE and IS_NULLABLE come from IsKey: a key column is reported as
                    // non-null and every other column as nullable. IS_KEY and IS_READONLY pass the
                    // metadata strings through unchanged, and DATA_TYPE is derived by dataType().
                    rows.add(row("TABLE_CAT", null, "TABLE_SCHEM", null, "TABLE_NAME", table.get("TableName"), "COLUMN_NAME", column.get("ColumnName"),
                        "DATA_TYPE", dataType(column.get("SystemDataType")),
                        "TYPE_NAME", column.get("SystemDataType"), "COLUMN_SIZE", column.get("ColumnSize"), "REMARKS", column.get("Description"),
                        "NULLABLE", String.valueOf("true".equalsIgnoreCase(column.get("IsKey")) ? columnNoNulls : columnNullable),
                        "ORDINAL_POSITION", String.valueOf(ordinal), "IS_NULLABLE", "true".equalsIgnoreCase(column.get("IsKey")) ? "NO" : "YES",
                        "IS_AUTOINCREMENT", "NO", "IS_GENERATEDCOLUMN", "NO", "IS_KEY", column.get("IsKey"), "IS_READONLY", column.get("IsReadOnly")));
                }
            }
        } catch (ConnectorException e) {
            // Only the message is carried into the SQLException.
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
        // procedures() returns the script names with their .rsb suffix already removed.
        for (String procedure : procedures(procedureNamePattern)) {
            // Every procedure is reported as returning a result, and SPECIFIC_NAME repeats the
            // procedure name.
            rows.add(row("PROCEDURE_CAT", null, "PROCEDURE_SCHEM", null, "PROCEDURE_NAME", procedure, "REMARKS", null,
                "PROCEDURE_TYPE", String.valueOf(DatabaseMetaData.procedureReturnsResult), "SPECIFIC_NAME", procedure));
        }
        // The columns JDBC defines, in its order; the three it reserves stay empty.
        return result(rows, "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "RESERVED1", "RESERVED2", "RESERVED3", "REMARKS",
            "PROCEDURE_TYPE", "SPECIFIC_NAME");
    }

    /** The inputs, then the outputs, that each matching procedure's script declares in its rsb:info. */
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        List<AttributeMetadata> rows = new ArrayList<AttributeMetadata>();
        try {
            for (String procedure : procedures(procedureNamePattern)) {
                // ordinal restarts for each procedure but runs on across the input and output
                // passes, so outputs are numbered after all inputs. For example, two inputs and
                // one output give 1, 2 and 3.
                int ordinal = 0;
                // The script's rsb:info items are read from the script file, named by adding the
                // .rsb suffix back.
                AttributeMetadata[] info = FormatContext.info(procedure + ".rsb");
                // Two passes over the same items put the inputs before the outputs, whatever order
                // the script declares them in.
                for (String kind : new String[] { "input", "output" }) {
                    for (AttributeMetadata item : info) {
                        // Items of any other kind, and unnamed items, are skipped before ordinal
                        // is incremented, so they take no position.
                        if (!kind.equals(item.get("kind")) || item.get("name") == null) continue;
                        // Every '#' is removed from the name, so "rows#" is reported as "rows".
                        String name = item.get("name").replace("#", "");
                        // The count is taken before the column pattern is applied, so a parameter
                        // that is filtered out still uses up its position.
                        ordinal++;
                        if (!matches(columnNamePattern, name)) continue;
                        // When xs:type is absent, "string" is used for both DATA_TYPE and
                        // TYPE_NAME.
                        String type = item.get("xs:type") == null ? "string" : item.get("xs:type");
                        // A parameter is required only when the value is "true" in any case; an
                        // absent or other value leaves it nullable.
                        boolean required = "true".equalsIgnoreCase(item.get("required"));
                        rows.add(row("PROCEDURE_CAT", null, "PROCEDURE_SCHEM", null, "PROCEDURE_NAME", procedure, "COLUMN_NAME", name,
                            "COLUMN_TYPE", String.valueOf(kind.equals("input") ? procedureColumnIn : procedureColumnOut),
                            "DATA_TYPE", dataType(type), "TYPE_NAME", type, "NULLABLE", String.valueOf(required ? procedureNoNulls : procedureNullable),
                            "REMARKS", item.get("desc"), "COLUMN_DEF", item.get("default"), "ORDINAL_POSITION", String.valueOf(ordinal),
                            "IS_NULLABLE", required ? "NO" : "YES", "SPECIFIC_NAME", procedure));
                    }
                }
            }
        } catch (ConnectorException e) {
            throw new DriverSQLException(e.getMessage());
        }
        // PRECISION, LENGTH, SCALE and the other JDBC columns that no row sets are still listed,
        // so the column order matches the JDBC layout.
        return result(rows, "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME",
            "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB",
            "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SPECIFIC_NAME");
    }

    /** The key column of each matching table (getColumns' IS_KEY). */
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        List<AttributeMetadata> rows = new ArrayList<AttributeMetadata>();
        // The table argument is used as a LIKE pattern, so null lists the keys of every table.
        // PK_NAME is built from the table name, so account gives PK_account, the same name that
        // foreignKeys uses.
        for (String[] key : keys(table)) {
            rows.add(row("TABLE_CAT", null, "TABLE_SCHEM", null, "TABLE_NAME", key[0], "COLUMN_NAME", key[1], "KEY_SEQ", "1", "PK_NAME", "PK_" + key[0]));
        }
        return result(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME");
    }

    /** The one index a CRM table has: the unique index of its key column. */
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        List<AttributeMetadata> rows = new ArrayList<AttributeMetadata>();
        // The unique and approximate arguments are ignored. Each key is reported as a unique,
        // ascending index of type tableIndexOther, named as in getPrimaryKeys.
        for (String[] key : keys(table)) {
            rows.add(row("TABLE_CAT", null, "TABLE_SCHEM", null, "TABLE_NAME", key[0], "NON_UNIQUE", "false", "INDEX_NAME", "PK_" + key[0],
                "TYPE", String.valueOf(tableIndexOther), "ORDINAL_POSITION", "1", "COLUMN_NAME", key[1], "ASC_OR_DESC", "A"));
        }
        return result(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE", "INDEX_QUALIFIER", "INDEX_NAME", "TYPE", "ORDINAL_POSITION",
            "COLUMN_NAME", "ASC_OR_DESC", "CARDINALITY", "PAGES", "FILTER_CONDITION");
    }

    /** The key column identifies a row for as long as the session lasts. */
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        List<AttributeMetadata> rows = new ArrayList<AttributeMetadata>();
        // The scope and nullable arguments are ignored. DATA_TYPE and TYPE_NAME come from the
        // key's system data type, and COLUMN_SIZE comes from its size.
        for (String[] key : keys(table)) {
            rows.add(row("SCOPE", String.valueOf(bestRowSession), "COLUMN_NAME", key[1], "DATA_TYPE", dataType(key[2]), "TYPE_NAME", key[2],
                "COLUMN_SIZE", key[3], "PSEUDO_COLUMN", String.valueOf(bestRowNotPseudo)));
        }
        return result(rows, "SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "PSEUDO_COLUMN");
    }

    /** No rows: the CRM metadata names no column that changes with every update of a row. */
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        // The rows are empty, but the column list is still given so that callers can read the
        // result's metadata.
        return result(new ArrayList<AttributeMetadata>(), "SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH",
            "DECIMAL_DIGITS", "PSEUDO_COLUMN");
    }

    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        // For imported keys, table is the referencing side and any target is accepted.
        return foreignKeys(null, table);
    }

    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        // For exported keys, table is the target and any referencing table is accepted.
        return foreignKeys(table, null);
    }

    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema,
            String foreignTable) throws SQLException {
        // The parent table is the target and the foreign table is the referencing side; catalogs
        // and schemas are ignored.
        return foreignKeys(parentTable, foreignTable);
    }

    /**
     * The lookup, owner and customer columns of the foreign tables (all when null) whose target table, as the metadata
     * names it, is the primary table (any when null), each as a key on the target's key column;
     * a target that is not among the tables gives no rows.
     */
    private ResultSet foreignKeys(String primaryTable, String foreignTable) throws SQLException {
        List<AttributeMetadata> rows = new ArrayList<AttributeMetadata>();
        try {
            // foreignTable is used as a LIKE pattern, so null scans every table.
            for (AttributeMetadata table : tables(foreignTable)) {
                for (AttributeMetadata column : connection.internalConnection.getColumns(table.get("TableName"))) {
                    // String.valueOf turns a missing DataSourceDataType into "null", which fails
                    // the whole-string, case-insensitive match instead of throwing. Columns
                    // without Values are skipped.
                    if (!String.valueOf(column.get("DataSourceDataType")).matches("(?i)Lookup|Owner|Customer") || column.get("Values") == null
                        || column.get("ColumnName").toLowerCase().endsWith("_logicalname")) continue; // the lookup's entity part names the same targets
                    // Values lists the target table names separated by whitespace. It is trimmed
                    // first so that leading spaces yield no empty first name; for example, "
                    // account contact" gives account and contact.
                    for (String target : column.get("Values").trim().split("\\s+")) {
                        // A blank Values trims to "", which splits into a single empty name, so
                        // that case is skipped here. primaryTable is compared exactly, ignoring
                        // case, and not as a pattern.
                        if (target.length() == 0 || primaryTable != null && !target.equalsIgnoreCase(primaryTable)) continue;
                        // keys() reads the target as a LIKE pattern, so a name containing _ can
                        // match other tables as well. Only the table whose name equals the target,
                        // ignoring case, is kept.
                        for (String[] key : keys(target)) {
                            if (!key[0].equalsIgnoreCase(target)) continue;
                            // FK_NAME joins the foreign table and column names with an underscore.
                            // PK_NAME matches getPrimaryKeys, and both rules are reported as no
                            // action and not deferrable.
                            rows.add(row("PKTABLE_NAME", key[0], "PKCOLUMN_NAME", key[1], "FKTABLE_NAME", table.get("TableName"),
                                "FKCOLUMN_NAME", column.get("ColumnName"), "KEY_SEQ", "1", "UPDATE_RULE", String.valueOf(importedKeyNoAction),
                                "DELETE_RULE", String.valueOf(importedKeyNoAction), "FK_NAME", table.get("TableName") + "_" + column.get("ColumnName"),
                                "PK_NAME", "PK_" + key[0], "DEFERRABILITY", String.valueOf(importedKeyNotDeferrable)));
                        }
                    }
                }
            }
        } catch (ConnectorException e) {
            throw new DriverSQLException(e.getMessage());
        }
        return result(rows, "PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME",
            "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY");
    }

    /** The key columns of the matching tables: table, column, type and size. */
    private List<String[]> keys(String tableNamePattern) throws SQLException {
        List<String[]> keys = new ArrayList<String[]>();
        try {
            // Each call reads the table listing again, including the calls that foreignKeys makes
            // once for every target.
            for (AttributeMetadata table : tables(tableNamePattern)) {
                for (AttributeMetadata column : connection.internalConnection.getColumns(table.get("TableName"))) {
                    if ("true".equalsIgnoreCase(column.get("IsKey"))) {
                        // Callers read the array by position: 0 is the table, 1 the column, 2 the
                        // system data type and 3 the size.
                        keys.add(new String[] { table.get("TableName"), column.get("ColumnName"), column.get("SystemDataType"), column.get("ColumnSize") });
                    }
                }
            }
        } catch (ConnectorException e) {
            throw new DriverSQLException(e.getMessage());
        }
        return keys;
    }

    /** The names of the procedures (the registry's .rsb scripts) that match the pattern. */
    private static List<String> procedures(String pattern) throws SQLException {
        List<String> procedures = new ArrayList<String>();
        try {
            for (String name : ScriptRegistry.getDefault().getScriptNames()) {
                // The suffix check is upper-cased so that .rsb in any case counts. Those four
                // characters are removed before matching, so the pattern applies to the bare name;
                // "orders.rsb" is tested and returned as "orders".
                if (name.toUpperCase().endsWith(".RSB") && matches(pattern, name.substring(0, name.length() - 4))) {
                    procedures.add(name.substring(0, name.length() - 4));
                }
            }
        } catch (ConnectorException e) {
            throw new DriverSQLException(e.getMessage());
        }
        return procedures;
    }

    /** The JDBC type of a CRM data type, as the driver's result metadata gives it. */
    private static String dataType(String systemDataType) throws SQLException {
        // Builds a one-column description whose only DataType is the CRM type and asks for the
        // JDBC type of column 1. The result is returned as a decimal string because row values are
        // strings.
        return String.valueOf(new GeneralDescription(Collections.singletonList(row("ColumnName", "", "DataType", systemDataType)), null, null).getColumnType(1));
    }

    private List<AttributeMetadata> tables(String pattern) throws SQLException {
        List<AttributeMetadata> found = new ArrayList<AttributeMetadata>();
        try {
            // The table listing is fetched again on every call, and a CrmException2 from it is
            // converted in the same way as a ConnectorException.
            for (AttributeMetadata table : connection.internalConnection.getTables()) {
                if (matches(pattern, table.get("TableName"))) found.add(table);
            }
        } catch (ConnectorException | CrmException2 e) {
            throw new DriverSQLException(e.getMessage());
        }
        return found;
    }

    /** A LIKE pattern (% any text, _ one character, the search string escape before %, _ or itself takes it literally), without case; null matches everything. */
    private static boolean matches(String pattern, String name) {
        // A null pattern matches every name, null included, because it returns before the name is
        // checked.
        if (pattern == null) return true;
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // Only %, _ and a backslash are taken literally after a backslash. A backslash before
            // any other character, or at the end, falls through and is matched as itself, so "a\x"
            // matches "a\x" and "a\_b" matches only "a_b".
            if (c == '\\' && i + 1 < pattern.length() && "%_\\".indexOf(pattern.charAt(i + 1)) >= 0) regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            else if (c == '%') regex.append(".*");
            else if (c == '_') regex.append('.');
            else regex.append(Pattern.quote(String.valueOf(c)));
        }
        // The whole name must match, not just a part of it, so "acc%" matches "Account" but "cc%"
        // does not. A null name never matches a non-null pattern.
        return name != null && Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(name).matches();
    }

    private static AttributeMetadata row(String... namesAndValues) {
        AttributeMetadata row = new AttributeMetadata();
        // The arguments alternate name and value, so their count must be even.
        for (int i = 0; i < namesAndValues.length; i += 2) row.set(namesAndValues[i], namesAndValues[i + 1]);
        return row;
    }

    private ResultSet result(List<AttributeMetadata> rows, String... columns) throws SQLException {
        List<AttributeMetadata> schema = new ArrayList<AttributeMetadata>();
        // Each column becomes a schema row carrying only its ColumnName, and the order of the list
        // is the order of the result set's columns.
        for (String column : columns) schema.add(row("ColumnName", column));
        return new QueryResultImpl(rows, schema, null, null); // metadata, not a table's rows: no trial row limit
    }
}
