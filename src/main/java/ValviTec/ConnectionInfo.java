/*
 * Backs the JDBC driver. Properties are stored under lowercase names and copied into a lazily
 * built connection record, which scripts read as _connection. execute sends SELECT text to select
 * and everything else to update. Both turn SQL into script runs through FormatContext, with inputs
 * and a language service that carries _connection and _query. SELECT results are paged: select
 * registers each result set's Query in a weak map so fetchNextPage can run the next page, and
 * keeps the latest Query in current for findValueSource and findConditionValue. Temporary #TEMP
 * tables and the table and column metadata caches last as long as the connection.
 */
package ValviTec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The driver's internal connection: the connection properties, looked up by name in any case,
 * and the state the JDBC objects share (trial mode, runtime key check, logging).
 */
public class ConnectionInfo implements ConnectionTarget
{
    /** Connection property naming the connection a request belongs to. */
    public static final String CONNECTION_ID = "_userconnection";
    /** Connection value that is forwarded to each request when set. */
    public static final String SHARED_PROPERTY = "_warnings";

    public String url;
    public boolean runtimeChecked = false;
    /** No licence is installed, so every connection runs in trial mode. */
    public boolean trialMode = true;
    /** In trial mode, text values of rows past this count read "N/A-Trial Version". */
    public int trialRowLimit = 100;

    /** Rows changed by the last statement that gave no rows. */
    public int lastUpdateCount = -1;
    /** The rows that statement's operation output (the new Id of each inserted record, ...). */
    public AttributeMetadata[] lastRows = new AttributeMetadata[0];

    /**
     * The name written in the open log message; empty for the no-argument constructor.
     */
    private final String product;
    /**
     * Keys are always lowercase, which is what makes getProperty case-insensitive.
     */
    private final Hashtable<String, String> properties = new Hashtable<String, String>();
    /**
     * Built on first use by connectionRecord; from then on setProperty keeps it in step.
     */
    private AttributeMetadata connectionRecord;
    private final MetadataCache metadataCache = new MetadataCache();
    /**
     * Temporary tables by lowercase name. The same map is given to scripts as the datastore
     * service, so scripts and this class share the same lists.
     */
    private final Hashtable<String, java.util.List<AttributeMetadata>> temporaryTables = new Hashtable<String, java.util.List<AttributeMetadata>>();

    public ConnectionInfo() {
        this("");
    }

    public ConnectionInfo(String product) {
        this.product = product;
    }

    public void setProperty(String name, String value) {
        // A null value is stored as an empty string, so getProperty returns null only for a name
        // that was never set.
        properties.put(name.toLowerCase(), value == null ? "" : value);
        // Once the record exists, changes go to it too; before that, connectionRecord copies every
        // property when it is first built.
        if (connectionRecord != null) {
            connectionRecord.set(name.toLowerCase(), value == null ? "" : value);
        }
    }

    /** Returns the property's value, or null when it is not set. */
    public String getProperty(String name) {
        return properties.get(name.toLowerCase());
    }

    /**
     * Runs once every property is in place: each connection input that CrmConnection declares
     * required must have a value. Then the connection is opened.
     */
    public void initialize() throws Exception {
        // Scans the input definitions as text. Each <input> tag whose attributes include
        // required='true' after its name gives that name in group 1.
        Matcher required = Pattern.compile("<input name='(\\w+)'[^>]*required='true'").matcher(CrmConnection.connectionInputDefs);
        while (required.find()) {
            // A property set to an empty string counts as missing.
            if (StringUtil.isNullOrEmpty(getProperty(required.group(1)))) {
                throw new ConnectorException("ConnectionInfo", ErrorMessages.parameterMissing(required.group(1)));
            }
        }
        open();
    }

    /**
     * Runs a statement's text with its parameters; returns its rows, or null when it changed rows
     * (lastUpdateCount then tells how many).
     */
    public ResultSetBase execute(String sql, StatementImpl.Options options, int maxRows) throws java.sql.SQLException {
        try {
            // Compares the first six characters, ignoring case, after trimming. " select * from t"
            // goes to select; any other statement, including one starting with WITH or EXEC, goes
            // to update.
            if (sql.trim().regionMatches(true, 0, "SELECT", 0, 6)) {
                return select(sql, options, maxRows);
            }
            return update(sql, options);
        } catch (ConnectorException e) {
            // A ConnectorException from the scripts surfaces as a DriverSQLException with the same
            // message.
            throw new DriverSQLException(e.getMessage());
        }
    }

    /** Runs a SELECT through the table's script (SYS_DATA.RSD, method GET), or a view's own script. */
    private ResultSetBase select(String sql, StatementImpl.Options options, int maxRows) throws java.sql.SQLException, ConnectorException {
        SelectStatement statement = SqlParser.parse(sql);
        // Upper-casing makes the #TEMP suffix test case-insensitive.
        boolean temporary = statement.tableName.toUpperCase().endsWith("#TEMP");
        // A table counts as a view when a .rsd script is registered under its name.
        if (temporary || ScriptRegistry.getDefault().getScript(statement.tableName + ".rsd") != null) {
            // a view (OptionSetInfo, sys_tables, ...) is its script, run with the WHERE's column = value terms as inputs;
            // a temporary table (LastResultInfo#TEMP: the outcome of each record of the last batch) is read here
            AttributeMetadata inputs = new AttributeMetadata();
            // The WHERE's equality terms become inputs. They feed the view's script and also
            // filter the rows below.
            addKeys(statement.whereClause, inputs, options);
            List<AttributeMetadata> rows = new ArrayList<AttributeMetadata>();
            // LastResultInfo#TEMP reads the list stored under LastResultInfo, and other temporary
            // tables read their own list, copied to an array first. A row is skipped when it holds
            // a value for an input column that differs from the input, ignoring case; a row
            // without that column passes. For example, with WHERE Success = 'true', a row with
            // Success false is dropped.
            fetch:
            for (AttributeMetadata fetched : temporary ? temporary(statement.tableName.equalsIgnoreCase("LastResultInfo#TEMP") ? "LastResultInfo" : statement.tableName).toArray(new AttributeMetadata[0])
                : run(statement.tableName + ".rsd", "GET", inputs)) {
                // a row holding another value of a WHERE column is not one of the result's
                for (String name : inputs.getNames()) if (fetched.get(name) != null && !fetched.get(name).equalsIgnoreCase(inputs.get(name))) continue fetch;
                AttributeMetadata row = fetched;
                // Only the first select-list entry is checked for *; in that case the fetched row
                // is passed on whole.
                if (!statement.columns.get(0).name.equals("*")) {
                    // the select list's columns, each under its alias
                    row = new DataRow();
                    for (QueryColumn column : statement.columns) row.set(StringUtil.isNullOrEmpty(column.alias) ? column.name : column.alias, fetched.get(column.name));
                }
                rows.add(row);
            }
            // A view's result has data rows only, with no schema records.
            return new QueryResultCursor(statement.tableName, new ArrayList<AttributeMetadata>(), rows, this).getResultSet();
        }
        // maxRows caps the LIMIT. With maxRows 50, no LIMIT (-1) or LIMIT 200 becomes 50, while
        // LIMIT 10 stays. maxRows 0 leaves the LIMIT unchanged.
        if (maxRows > 0 && (statement.limit < 0 || statement.limit > maxRows)) {
            statement.limit = maxRows;
        }
        QueryContext2 context = new QueryContext2(statement);
        // The main table's columns are stored under its lowercase name and each join's under its
        // lowercase alias, so resultColumns can resolve qualified column names.
        context.attributes = getTableMetadata(statement.tableName);
        context.tableAttributes.put(statement.tableName.toLowerCase(), context.attributes);
        for (JoinEntry join : statement.joins) {
            context.tableAttributes.put(join.tableAlias.toLowerCase(), getTableMetadata(join.tableAlias));
        }
        context.parameters.addAll(options.getParameters());
        // Defaults are supplied for these two properties when the connection leaves them unset.
        context.properties.setProperty("CRMVersion", StringUtil.valueOrDefault(getProperty("CRMVersion"), "CRM 2011"));
        context.properties.setProperty(CrmConnectionConfig.useNameForPickList, StringUtil.valueOrDefault(getProperty(CrmConnectionConfig.useNameForPickList), "true"));
        LanguageService language = new LanguageService();
        language.setMetadata("_connection", connectionRecord());
        // _query carries the translator together with the query context, so the script builds its
        // request from the parsed statement, its table metadata and its parameters.
        language.setMetadata("_query", new QuerySection(new CrmFetchXmlTranslator(), context));
        // The Query bundles the statement, its language service and the resolved result columns
        // for the first page and every later one.
        Query query = new Query(statement, language, resultColumns(statement, context));
        List<AttributeMetadata> rows = new ArrayList<AttributeMetadata>();
        // The rows start with one schema record per result column, at ordinal i, marked @isschema
        // and labelled with the statement's table; the data rows follow.
        for (int i = 0; i < query.columns.size(); i++) {
            AttributeMetadata column = query.columns.get(i);
            AttributeMetadata schemaRow = ColumnMetadataFactory.createColumn(getCatalog(), getSchema(), column.get("TableName"), column.get("ColumnName"),
                column.get("ColumnSize"), i, column.get("SystemDataType"), "true".equals(column.get("IsKey")), true, null,
                column.get("Description"), "", column.get("Scale"), "true".equals(column.get("IsReadOnly")), null, false);
            schemaRow.set("@isschema", "true");
            schemaRow.set("TableName", statement.tableName);
            rows.add(schemaRow);
        }
        // Only the first page is read here; later pages come through fetchNextPage.
        rows.addAll(page(query, null));
        try {
            // From here on, current points at this query for findValueSource and
            // findConditionValue.
            current = query;
            TableResultSet result = new TableResultSet(rows, new QueryMetadata(statement), this);
            // A weak map, so a result set's entry can go once the result set is no longer
            // referenced.
            queries.put(result, query);
            return result;
        } catch (java.sql.SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new DriverSQLException(e.getMessage());
        }
    }

    /** A SELECT whose pages are being read: its statement, the sections its script reads and its result columns. */
    private static class Query {
        final SelectStatement statement;
        final LanguageService language;
        /** Per column: ColumnName (the label), Key (the name in the script's rows) and the table column's metadata. */
        final List<AttributeMetadata> columns;

        Query(SelectStatement statement, LanguageService language, List<AttributeMetadata> columns) {
            this.statement = statement;
            this.language = language;
            this.columns = columns;
        }
    }

    /**
     * Keyed by result set, so fetchNextPage finds the query of whichever result asks for its next
     * page.
     */
    private final Map<AbstractResultSet, Query> queries = new WeakHashMap<AbstractResultSet, Query>();
    /** The SELECT whose result is being made. */
    private Query current;

    /**
     * The result's columns: every column of the table for "*"; else per select-list column its
     * label (the alias, else the name) and the name the script's rows carry it under (the table
     * name and column joined by "_" in a join, the expression name for an aggregate).
     */
    private List<AttributeMetadata> resultColumns(SelectStatement statement, QueryContext2 context) {
        List<AttributeMetadata> columns = new ArrayList<AttributeMetadata>();
        // * counts only when it is the only select-list entry; each table column is then copied
        // with Key equal to its ColumnName.
        if (statement.columns.size() == 1 && statement.columns.get(0).name.equals("*")) {
            for (AttributeMetadata attribute : context.attributes) {
                AttributeMetadata column = copy(attribute);
                column.set("Key", attribute.get("ColumnName"));
                column.set("TableName", statement.tableName);
                columns.add(column);
            }
            return columns;
        }
        // aliasMap is inverted. A qualifier equal to one of its values, ignoring case, is replaced
        // by that value's key; any other qualifier is used as written.
        Hashtable<String, String> tables = new Hashtable<String, String>();
        for (Map.Entry<String, String> alias : statement.aliasMap.entrySet()) {
            tables.put(alias.getValue().toLowerCase(), alias.getKey());
        }
        for (QueryColumn selected : statement.columns) {
            AttributeMetadata column;
            if (selected instanceof QueryFunction) {
                QueryFunction function = (QueryFunction) selected;
                List<QueryColumn> arguments = function.getArguments();
                // A function takes a copy of its first argument's column metadata, with any
                // qualifier before the first dot dropped. A function without arguments starts from
                // empty metadata.
                column = arguments.isEmpty() ? new AttributeMetadata()
                    : copy(findAttribute(context.attributes, arguments.get(0).name.substring(arguments.get(0).name.indexOf('.') + 1)));
                // Key is the expression name under which the script's rows carry the function's
                // value.
                column.set("Key", ConnectorUtils.buildExpressionName(function));
                // Non-aggregate functions are typed string and COUNT int; other aggregates keep
                // the argument column's type, so SUM(x) keeps the type of x.
                if (!AggregateFunctions.contains(function.name)) column.set("SystemDataType", "string");
                if (function.name.equalsIgnoreCase("COUNT")) column.set("SystemDataType", "int");
            } else {
                // dot > 0 requires a non-empty qualifier. Without a dot, dot is -1, and
                // substring(dot + 1) keeps the whole name.
                int dot = selected.name.indexOf('.');
                String table = statement.tableName;
                if (dot > 0) {
                    String qualifier = selected.name.substring(0, dot).toLowerCase();
                    table = tables.containsKey(qualifier) ? tables.get(qualifier) : selected.name.substring(0, dot);
                }
                String name = selected.name.substring(dot + 1);
                List<AttributeMetadata> attributes = context.tableAttributes.get(table.toLowerCase());
                // An unknown table falls back to the main table's columns. An unknown column gives
                // an empty copy, because copy accepts null.
                column = copy(findAttribute(attributes == null ? context.attributes : attributes, name));
                // In a join the key is table_column, so a.name, where a resolves to T, is read
                // from the row under T_name.
                column.set("Key", statement.joins.isEmpty() ? name : table + "_" + name);
                column.set("TableName", table);
            }
            // The label is the alias when there is one, else the select-list name as written,
            // qualifier included.
            column.set("ColumnName", StringUtil.isNullOrEmpty(selected.alias) ? selected.name : selected.alias);
            columns.add(column);
        }
        return columns;
    }

    private static AttributeMetadata findAttribute(List<AttributeMetadata> attributes, String name) {
        for (AttributeMetadata attribute : attributes) {
            // The first match wins, ignoring case; null when no column has that name.
            if (name.equalsIgnoreCase(attribute.get("ColumnName"))) return attribute;
        }
        return null;
    }

    private static AttributeMetadata copy(AttributeMetadata from) {
        AttributeMetadata to = new AttributeMetadata();
        if (from != null) {
            for (String name : from.getNames()) to.set(name, from.get(name));
        }
        return to;
    }

    /**
     * Runs the table's script for one page (the first when next is null) and gives its rows, each
     * holding the result's columns in order, then the other values of the script's row (rows@next ...).
     */
    private List<AttributeMetadata> page(Query query, String next) throws ConnectorException {
        // The inputs name the table and, after the first page, carry the rows@next marker from the
        // previous page.
        AttributeMetadata inputs = new AttributeMetadata();
        inputs.set("Table", query.statement.tableName);
        if (next != null) inputs.set("rows@next", next);
        Hashtable<String, Object> services = new Hashtable<String, Object>();
        services.put("language.service", query.language);
        List<AttributeMetadata> rows = new ArrayList<AttributeMetadata>();
        // Every page runs SYS_DATA.RSD with method GET and the query's own language service, so
        // _query is the same for each page.
        for (AttributeMetadata fetched : FormatContext.run("SYS_DATA.RSD", "GET", inputs, connectionRecord(), services)) {
            DataRow row = new DataRow();
            for (int i = 0; i < query.columns.size(); i++) {
                // Result columns past the select list have no select entry, so selected is null
                // for them.
                QueryColumn selected = i < query.statement.columns.size() ? query.statement.columns.get(i) : null;
                // A scalar function's value is computed from the fetched row by ValueSource; every
                // other value is read under the column's Key.
                String value = selected instanceof QueryFunction && !AggregateFunctions.contains(selected.name)
                    ? new ValueSource((QueryFunction) selected, new ScalarFunctionResolver()).getValue(fetched)
                    : fetched.get(query.columns.get(i).get("Key"));
                row.set(query.columns.get(i).get("ColumnName"), value);
            }
            // then the row's other values, which a value source of the result set may read
            for (String name : fetched.getNames()) {
                // Only names not already set are added, so raw row values never overwrite the
                // result's columns.
                if (row.count(name) == 0) row.set(name, fetched.get(name));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * The connection's properties as the operations read them (_connection). It is kept for the
     * life of the connection, so what an operation caches on it (a sign-in's security data) serves
     * the later statements too.
     */
    private AttributeMetadata connectionRecord() {
        if (connectionRecord == null) {
            connectionRecord = new AttributeMetadata();
            for (Map.Entry<String, String> property : properties.entrySet()) {
                connectionRecord.set(property.getKey(), property.getValue());
            }
        }
        return connectionRecord;
    }

    /** The columns of a table (ColumnName, SystemDataType, ColumnSize, IsKey, ...), through SYS_TABLECOLUMNS.RSD. */
    public List<AttributeMetadata> getTableMetadata(String tableName) throws ConnectorException {
        // Not cached, unlike getColumns, so every call runs the script again.
        AttributeMetadata inputs = new AttributeMetadata();
        inputs.set("TableName", tableName);
        LanguageService language = new LanguageService();
        language.setMetadata("_connection", connectionRecord());
        Hashtable<String, Object> services = new Hashtable<String, Object>();
        services.put("language.service", language);
        return new ArrayList<AttributeMetadata>(Arrays.asList(FormatContext.run("SYS_TABLECOLUMNS.RSD", "GET", inputs, connectionRecord(), services)));
    }

    /** The next page of a result's rows; the result's paging marker moves on to the page's own. */
    public List<AttributeMetadata> fetchNextPage(AbstractResultSet result) throws ConnectorException {
        // The result must come from select on this connection; otherwise queries holds no Query
        // for it. The page starts after the result's current pagingCookie.
        List<AttributeMetadata> rows = page(queries.get(result), result.pagingCookie);
        result.pagingCookie = AbstractResultSet.nextPageMarker(rows);
        return rows;
    }

    /** The schema table of a result: its schema records, each with its ColumnName also under COLUMN_NAME. */
    public List<AttributeMetadata> getSchemaTable(String tableName, List<AttributeMetadata> schema) {
        List<AttributeMetadata> table = new ArrayList<AttributeMetadata>();
        for (AttributeMetadata column : schema) {
            AttributeMetadata row = copy(column);
            // Each record keeps all its own fields and gains COLUMN_NAME.
            row.set("COLUMN_NAME", column.get("ColumnName"));
            table.add(row);
        }
        return table;
    }

    /** A select-list function other than an aggregate, labelled alias: its value is computed from each row. */
    public ValueSource findValueSource(String alias) {
        // Answers from current, the last SELECT this connection ran. The first non-aggregate
        // function whose alias matches, ignoring case, wins; the result is null when there is none
        // or alias is null.
        for (QueryColumn column : current.statement.columns) {
            if (column instanceof QueryFunction && alias != null && alias.equalsIgnoreCase(column.alias)
                && !AggregateFunctions.contains(column.name)) {
                return new ValueSource((QueryFunction) column, new ScalarFunctionResolver());
            }
        }
        return null;
    }

    /** The value a WHERE of the form column = value fixes for the column labelled alias. */
    public ConditionValue findConditionValue(String alias) {
        // Only a WHERE that is one comparison counts, so an AND of terms gives null. With WHERE
        // name = 'x', alias name (ignoring case) gives the operand 'x'.
        if (current.statement.whereClause instanceof ComparisonExpression) {
            ComparisonExpression where = (ComparisonExpression) current.statement.whereClause;
            if ("=".equals(where.operator) && where.leftRef != null && where.rightOperand != null && where.leftRef.name.equalsIgnoreCase(alias)) {
                return where.rightOperand;
            }
        }
        return null;
    }

    /** Column names are read as the rows give them, not cleaned. */
    public boolean useCleanColumnNames() {
        return false;
    }

    /** The organisation service has no schemas. */
    public String getSchema() {
        return "";
    }

    /**
     * Runs any other statement (INSERT, UPDATE, DELETE, UPSERT or a procedure call): its rows, or
     * null with lastUpdateCount set.
     */
    private ResultSetBase update(String sql, StatementImpl.Options options) throws java.sql.SQLException, ConnectorException {
        // When the options' flags equal 4, the text is first rewritten by procedureCall.
        WriteStatement statement = SqlParser.parseWrite(options.config.getFlags() == 4 ? procedureCall(sql) : sql);
        String command = statement.getCommandType();
        AttributeMetadata inputs = new AttributeMetadata();
        String script = "SYS_DATA.RSD";
        // INSERT maps to POST and DELETE to DELETE; UPDATE and UPSERT map to MERGE. EXEC overrides
        // both the script and the method below.
        String method = command.equals("INSERT") ? "POST" : command.equals("DELETE") ? "DELETE" : "MERGE";
        if (command.equals("EXEC")) {
            // a procedure (.rsb), or a view (.rsd) that takes its inputs the same way, as OptionSetInfo
            script = statement.tableName + (ScriptRegistry.getDefault().getScript(statement.tableName + ".rsd") != null ? ".rsd" : ".rsb");
            method = "GET";
            // positional values go to the procedure's inputs in the order its rsb:info declares them
            java.util.List<String> declared = new java.util.ArrayList<String>();
            // Input names come from the script's info in declared order, with any # removed.
            for (AttributeMetadata item : FormatContext.info(script)) {
                if ("input".equals(item.get("kind"))) declared.add(item.get("name").replace("#", ""));
            }
            for (int i = 0; i < statement.columns.size(); i++) {
                // An unnamed value past the last declared input is dropped.
                if (statement.columns.get(i).name == null && i >= declared.size()) continue;
                // a '?' given no value by position takes the one set by name (below)
                ConditionValue marker = statement.values.get(i);
                // A parameter marker without a bound value is skipped here, so the named-parameter
                // loop below can supply the input.
                if (marker.isParameter() && options.getParameters().stream().noneMatch(p -> p.name.equalsIgnoreCase(marker.value))) continue;
                // A named position uses its own name, and others take the declared input at that
                // index. With declared inputs x and y, EXEC p 'a', 'b' gives x=a and y=b.
                String name = statement.columns.get(i).name != null ? statement.columns.get(i).name : declared.get(i);
                inputs.addEntry(name, valueOf(statement.values.get(i), options));
            }
            // parameters set by name are inputs of the same name
            for (ParameterEntry parameter : options.getParameters()) {
                // Parameters named by position start with a digit and were used above; only named
                // parameters with a non-null value are added here.
                if (!Character.isDigit(parameter.name.charAt(0)) && parameter.value != null) inputs.addEntry(parameter.name, String.valueOf(parameter.value));
            }
        } else {
            // Each value goes in as set:column unless the command is INSERT, and as the plain
            // column unless it is UPDATE. So UPDATE t SET a=1 gives set:a=1, and UPSERT gets both
            // forms.
            inputs.set("Table", statement.tableName);
            for (int i = 0; i < statement.values.size(); i++) {
                String value = valueOf(statement.values.get(i), options);
                if (!command.equals("INSERT")) inputs.set("set:" + statement.columns.get(i).name, value);
                if (!command.equals("UPDATE")) inputs.set(statement.columns.get(i).name, value);
            }
            addKeys(statement.whereClause, inputs, options);
        }
        // An insert into a #TEMP table never reaches a script: the row is kept in memory and
        // counts as one changed row.
        if (command.equals("INSERT") && statement.tableName.toUpperCase().endsWith("#TEMP")) {
            // a row of a temporary table, kept for a batch statement of this connection
            AttributeMetadata row = new AttributeMetadata();
            // The row keeps only the inserted columns, read back from the inputs just set.
            for (int i = 0; i < statement.columns.size(); i++) row.set(statement.columns.get(i).name, inputs.get(statement.columns.get(i).name));
            temporary(statement.tableName).add(row);
            lastUpdateCount = 1;
            lastRows = new AttributeMetadata[] { row };
            return null;
        }
        AttributeMetadata query = new AttributeMetadata();
        // A statement with a SELECT source passes that text to the script through _query as
        // DELETESELECT, UPDATESELECT or INSERTSELECT.
        if (statement.selectText != null) query.set(command.equals("DELETE") ? "DELETESELECT" : command.equals("UPDATE") ? "UPDATESELECT" : "INSERTSELECT", statement.selectText);
        AttributeMetadata[] rows;
        try {
            rows = run(script, method, inputs, query);
        } catch (ConnectorException e) {
            // an UPSERT without the key, or of a record that does not exist yet, inserts
            if (!command.equals("UPSERT") || !(e.getMessage().contains(CrmFaultFactory.IdRequiredForUpdate) || e.getMessage().contains("Does Not Exist"))) throw e;
            rows = run(script, "POST", inputs, query);
        }
        // EXEC returns its rows as a result set and leaves lastUpdateCount and lastRows as they
        // were.
        if (command.equals("EXEC")) {
            return new QueryResultCursor(statement.tableName, new ArrayList<AttributeMetadata>(), new ArrayList<AttributeMetadata>(Arrays.asList(rows)), this).getResultSet();
        }
        // Otherwise the count is the number of rows the script returned, and those rows are kept
        // for callers such as ConnectionHelper's outputs.
        lastUpdateCount = rows.length;
        lastRows = rows;
        // With a SELECT source, the count is instead the number of LastResultInfo entries whose
        // Success is "true". That list lives in temporaryTables, which scripts receive as
        // datastore.
        if (statement.selectText != null) {
            // a batch tells each record's outcome in LastResultInfo
            lastUpdateCount = 0;
            for (AttributeMetadata result : temporary("LastResultInfo")) {
                if ("true".equals(result.get("Success"))) lastUpdateCount++;
            }
        }
        return null;
    }

    /** Runs a script with the connection's properties and the language service (_connection, _query). */
    private AttributeMetadata[] run(String script, String method, AttributeMetadata inputs) throws ConnectorException {
        // Runs with an empty _query.
        return run(script, method, inputs, new AttributeMetadata());
    }

    /** The rows of a temporary table of this connection (as DataStore keeps them). */
    private java.util.List<AttributeMetadata> temporary(String name) {
        // Created empty on first use, so reading an unknown temporary table gives no rows.
        java.util.List<AttributeMetadata> rows = temporaryTables.get(name.toLowerCase());
        if (rows == null) {
            rows = new java.util.ArrayList<AttributeMetadata>();
            temporaryTables.put(name.toLowerCase(), rows);
        }
        return rows;
    }

    private AttributeMetadata[] run(String script, String method, AttributeMetadata inputs, AttributeMetadata query) throws ConnectorException {
        Hashtable<String, Object> services = new Hashtable<String, Object>();
        LanguageService language = new LanguageService();
        language.setMetadata("_connection", connectionRecord());
        language.setMetadata("_query", query);
        services.put("language.service", language);
        // Scripts get the live map, so rows they store show up in temporary() and rows kept here
        // are visible to them.
        services.put("datastore", temporaryTables);
        return FormatContext.run(script, method, inputs, connectionRecord(), services);
    }

    /** The tables of the organisation (sys_tables), one record each, kept for the connection's CacheTimeout seconds. */
    public java.util.List<AttributeMetadata> getTables() throws ConnectorException {
        // The table list is cached under "*" as one record holding a tablename value per table,
        // taken from each sys_tables row's entityname. It is rebuilt when the cache gives nothing
        // for the timeout.
        AttributeMetadata tables = metadataCache.getTable("*", cacheTimeout());
        if (tables == null) {
            tables = new AttributeMetadata();
            for (AttributeMetadata row : run("sys_tables.rsd", "GET", new AttributeMetadata())) tables.addEntry("tablename", row.get("entityname"));
            metadataCache.putTable("*", tables);
        }
        java.util.List<AttributeMetadata> rows = new java.util.ArrayList<AttributeMetadata>();
        // Each cached tablename value becomes its own TableName row, in cached order.
        for (int i = 0; i < tables.count("tablename"); i++) {
            AttributeMetadata row = new AttributeMetadata();
            row.set("TableName", tables.getAt("tablename", i));
            rows.add(row);
        }
        return rows;
    }

    /** The columns of a table (sys_tablecolumns), kept for the connection's CacheTimeout seconds. */
    public java.util.List<AttributeMetadata> getColumns(String table) throws ConnectorException {
        // Columns are cached per table name for cacheTimeout seconds.
        java.util.List<AttributeMetadata> columns = metadataCache.getColumns(table, cacheTimeout());
        if (columns == null) {
            AttributeMetadata inputs = new AttributeMetadata();
            inputs.set("TableName", table);
            columns = java.util.Arrays.asList(run("sys_tablecolumns.rsd", "GET", inputs));
            metadataCache.putColumns(table, columns);
        }
        return columns;
    }

    /**
     * The columns of a table with the names of an ADO.NET schema table beside sys_tablecolumns' own
     * (TABLE_NAME, COLUMN_NAME, TYPE_NAME, ORDINAL_POSITION, COLUMN_SIZE, IS_NULLABLE, REMARKS,
     * NumericScale, NumericPrecision, IsHidden; empty where the column has no size or scale). No column of the organisation service is hidden;
     * the pseudo columns (FetchXML and CallerId where PseudoColumns is *=*) are listed when asked for.
     */
    public List<AttributeMetadata> getColumns(String table, SchemaInfo.Format format, boolean hidden, boolean pseudo) throws ConnectorException {
        List<AttributeMetadata> rows = new ArrayList<AttributeMetadata>();
        for (AttributeMetadata column : getColumns(table)) {
            // Pseudo columns, those with a Normalized value, are left out unless pseudo is true.
            if (!pseudo && column.get("Normalized") != null) continue;
            AttributeMetadata row = copy(column);
            row.set("TABLE_NAME", table);
            row.set("COLUMN_NAME", column.get("ColumnName"));
            row.set("TYPE_NAME", column.get("SystemDataType"));
            // Positions are 1-based and count only listed columns, so skipped pseudo columns leave
            // no gaps.
            row.set("ORDINAL_POSITION", String.valueOf(rows.size() + 1));
            row.set("COLUMN_SIZE", StringUtil.valueOrDefault(column.get("ColumnSize"), ""));
            // Key columns are reported as not nullable, and every other column as nullable.
            row.set("IS_NULLABLE", "true".equalsIgnoreCase(column.get("IsKey")) ? "NO" : "YES");
            row.set("REMARKS", column.get("Description"));
            row.set("NumericScale", StringUtil.valueOrDefault(column.get("Scale"), ""));
            // Precision repeats ColumnSize, empty when the column has none.
            row.set("NumericPrecision", StringUtil.valueOrDefault(column.get("ColumnSize"), ""));
            row.set("IsHidden", "false");
            rows.add(row);
        }
        return rows;
    }

    /** The pseudo columns of a table (those sys_tablecolumns marks Normalized), as getColumns lists them. */
    public List<AttributeMetadata> getPseudoColumns(String table) throws ConnectorException {
        List<AttributeMetadata> rows = new ArrayList<AttributeMetadata>();
        // Asks with pseudo set, then keeps only the Normalized columns.
        for (AttributeMetadata column : getColumns(table, SchemaInfo.Format.ADO_NET_SCHEMA, true, true)) {
            if (column.get("Normalized") != null) rows.add(column);
        }
        return rows;
    }

    private int cacheTimeout() {
        String timeout = getProperty("cachetimeout");
        // 600 seconds when the property is unset or empty; otherwise toInt, with 600 as its
        // fallback.
        return StringUtil.isNullOrEmpty(timeout) ? 600 : StringUtil.toInt(timeout, 600);
    }

    /** A procedure call as EXEC text: "{call name(...)}", "call name" and a bare name become "EXEC name...". */
    static String procedureCall(String sql) {
        // "{call p(1)}" becomes "EXEC p(1)", "exec p 1" stays as written, and "p" becomes "EXEC
        // p". The braces are removed before the call and EXEC checks.
        String call = sql.trim();
        if (call.startsWith("{") && call.endsWith("}")) call = call.substring(1, call.length() - 1).trim();
        if (call.regionMatches(true, 0, "call ", 0, 5)) call = call.substring(5);
        else if (call.matches("(?is)EXEC(UTE)?\\s.*")) return call;
        return "EXEC " + call;
    }

    /** Each column = value of the WHERE condition's AND terms is an input: the record's key. */
    private void addKeys(FilterCondition condition, AttributeMetadata inputs, StatementImpl.Options options) throws java.sql.SQLException {
        // Recurses into both sides of every CompoundCondition, AND or OR alike; comparisons other
        // than = add nothing.
        if (condition instanceof CompoundCondition) {
            addKeys(((CompoundCondition) condition).left, inputs, options);
            addKeys(((CompoundCondition) condition).right, inputs, options);
        } else if (condition instanceof ComparisonExpression && "=".equals(((ComparisonExpression) condition).operator)) {
            ComparisonExpression comparison = (ComparisonExpression) condition;
            // The left operand's text is the input name, and the right operand gives its value.
            inputs.set(comparison.leftOperand.value, valueOf(comparison.rightOperand, options));
        }
    }

    /** The text of a literal, or the value bound to a parameter; null for NULL. */
    private static String valueOf(ConditionValue value, StatementImpl.Options options) throws java.sql.SQLException {
        // A NULL literal gives null, and any other literal gives its text.
        if (value.type == ValueType.Null) return null;
        if (!value.isParameter()) return value.value;
        for (ParameterEntry parameter : options.getParameters()) {
            // Parameter names match ignoring case, and the first match wins.
            if (!parameter.name.equalsIgnoreCase(value.value)) continue;
            // a date or timestamp is the instant it holds, which Timestamp.toString does not give
            if (parameter.value instanceof java.util.Date) return java.time.Instant.ofEpochMilli(((java.util.Date) parameter.value).getTime()).toString();
            return parameter.value == null ? null : String.valueOf(parameter.value);
        }
        // A parameter without any entry fails the statement.
        throw new DriverSQLException("No value was given for the parameter " + value.value + ".");
    }

    public void open() throws Exception {
        // Opening only writes a log message at level 2.
        log(product + " connection opened.", 2);
    }

    /** The temporary tables end with the connection. */
    public void close() {
        // Clearing this map also empties the datastore the scripts were given.
        temporaryTables.clear();
    }

    /** The server is the organisation service's Url and the catalog its OrganizationName. */
    public void setServer(String server) { setProperty("Url", server); }
    public String getServer() { return getProperty("Url"); }
    public void setCatalog(String catalog) { setProperty("OrganizationName", catalog); }
    public String getCatalog() { return getProperty("OrganizationName"); }
    public void setUserName(String userName) { setProperty("User", userName); }
    public String getUserName() { return getProperty("User"); }
    public void setPassword(String password) { setProperty("Password", password); }
    public String getPassword() { return getProperty("Password"); }
    public void setTimeout(int timeout) { setProperty("Timeout", String.valueOf(timeout)); }

    public int getTimeout() {
        try {
            // An unset or non-numeric Timeout reads as 0; the trim allows surrounding spaces.
            return Integer.parseInt(getProperty("Timeout").trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Appends the message to the Logfile when the connection's Verbosity is at least the
     * message's level.
     */
    public void log(String message, int level) {
        // Nothing is written when Logfile is unset or empty; otherwise a new sink is made for
        // every message.
        String logfile = getProperty("logfile");
        if (logfile != null && logfile.length() > 0) {
            new FileLogSink(logfile, verbosity()).log(level, message);
        }
    }

    private int verbosity() {
        try {
            // Verbosity is 1 when unset or not a number.
            return Integer.parseInt(getProperty("verbosity").trim());
        } catch (Exception e) {
            return 1;
        }
    }
}
