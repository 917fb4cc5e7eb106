package ValviTec;

import java.util.Hashtable;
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

    private final String product;
    private final Hashtable<String, String> properties = new Hashtable<String, String>();
    private boolean open = false;
    private final MetadataCache metadataCache = new MetadataCache();

    public ConnectionInfo() {
        this("");
    }

    public ConnectionInfo(String product) {
        this.product = product;
    }

    public void setProperty(String name, String value) {
        properties.put(name.toLowerCase(), value == null ? "" : value);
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
        Matcher required = Pattern.compile("<input name='(\\w+)'[^>]*required='true'").matcher(CrmConnection.connectionInputDefs);
        while (required.find()) {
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
            if (sql.trim().regionMatches(true, 0, "SELECT", 0, 6)) {
                return select(sql, options, maxRows);
            }
            return update(sql, options);
        } catch (ConnectorException e) {
            throw new DriverSQLException(e.getMessage());
        }
    }

    /** Runs a SELECT through the table's script (SYS_DATA.RSD, method GET). */
    private ResultSetBase select(String sql, StatementImpl.Options options, int maxRows) throws java.sql.SQLException {
        throw DriverSQLException.notSupported();
    }

    /**
     * Runs any other statement (INSERT, UPDATE, DELETE, UPSERT or a procedure call): its rows, or
     * null with lastUpdateCount set.
     */
    private ResultSetBase update(String sql, StatementImpl.Options options) throws java.sql.SQLException {
        WriteStatement statement = SqlParser.parseWrite(options.config.getFlags() == 4 ? procedureCall(sql) : sql);
        String command = statement.getCommandType();
        AttributeMetadata inputs = new AttributeMetadata();
        String script = "SYS_DATA.RSD";
        String method = command.equals("INSERT") ? "POST" : command.equals("DELETE") ? "DELETE" : "MERGE";
        if (command.equals("EXEC")) {
            script = statement.tableName + ".rsb";
            method = "GET";
            // positional values go to the procedure's inputs in the order its rsb:info declares them
            java.util.List<String> declared = new java.util.ArrayList<String>();
            for (AttributeMetadata item : FormatContext.info(script)) {
                if ("input".equals(item.get("kind"))) declared.add(item.get("name").replace("#", ""));
            }
            for (int i = 0; i < statement.columns.size(); i++) {
                if (statement.columns.get(i).name == null && i >= declared.size()) continue;
                String name = statement.columns.get(i).name != null ? statement.columns.get(i).name : declared.get(i);
                inputs.addEntry(name, valueOf(statement.values.get(i), options));
            }
            // parameters set by name are inputs of the same name
            for (ParameterEntry parameter : options.getParameters()) {
                if (!Character.isDigit(parameter.name.charAt(0)) && parameter.value != null) inputs.addEntry(parameter.name, String.valueOf(parameter.value));
            }
        } else {
            inputs.set("Table", statement.tableName);
            for (int i = 0; i < statement.columns.size(); i++) {
                String value = valueOf(statement.values.get(i), options);
                if (!command.equals("INSERT")) inputs.set("set:" + statement.columns.get(i).name, value);
                if (!command.equals("UPDATE")) inputs.set(statement.columns.get(i).name, value);
            }
            addKeys(statement.whereClause, inputs, options);
        }
        AttributeMetadata[] rows;
        try {
            rows = run(script, method, inputs);
        } catch (ConnectorException e) {
            // an UPSERT without the key, or of a record that does not exist yet, inserts
            if (!command.equals("UPSERT") || !(e.getMessage().contains(CrmFaultFactory.IdRequiredForUpdate) || e.getMessage().contains("Does Not Exist"))) throw e;
            rows = run(script, "POST", inputs);
        }
        if (command.equals("EXEC")) {
            return JdbcObjectFactory.createQueryResult(new java.util.ArrayList<AttributeMetadata>(java.util.Arrays.asList(rows)), null, null, this);
        }
        lastUpdateCount = rows.length;
        return null;
    }

    /** Runs a script with the connection's properties and the language service (_connection, _query). */
    private AttributeMetadata[] run(String script, String method, AttributeMetadata inputs) throws ConnectorException {
        Hashtable<String, Object> services = new Hashtable<String, Object>();
        LanguageService language = new LanguageService();
        AttributeMetadata connection = new AttributeMetadata();
        for (String name : properties.keySet()) connection.set(name, properties.get(name));
        language.setMetadata("_connection", connection);
        language.setMetadata("_query", new AttributeMetadata());
        services.put("language.service", language);
        return FormatContext.run(script, method, inputs, connection, services);
    }

    /** The tables of the organisation (sys_tables), one record each, kept for the connection's CacheTimeout seconds. */
    public java.util.List<AttributeMetadata> getTables() throws ConnectorException {
        AttributeMetadata tables = metadataCache.getTable("*", cacheTimeout());
        if (tables == null) {
            tables = new AttributeMetadata();
            for (AttributeMetadata row : run("sys_tables.rsd", "GET", new AttributeMetadata())) tables.addEntry("tablename", row.get("entityname"));
            metadataCache.putTable("*", tables);
        }
        java.util.List<AttributeMetadata> rows = new java.util.ArrayList<AttributeMetadata>();
        for (int i = 0; i < tables.count("tablename"); i++) {
            AttributeMetadata row = new AttributeMetadata();
            row.set("TableName", tables.getAt("tablename", i));
            rows.add(row);
        }
        return rows;
    }

    /** The columns of a table (sys_tablecolumns), kept for the connection's CacheTimeout seconds. */
    public java.util.List<AttributeMetadata> getColumns(String table) throws ConnectorException {
        java.util.List<AttributeMetadata> columns = metadataCache.getColumns(table, cacheTimeout());
        if (columns == null) {
            AttributeMetadata inputs = new AttributeMetadata();
            inputs.set("TableName", table);
            columns = java.util.Arrays.asList(run("sys_tablecolumns.rsd", "GET", inputs));
            metadataCache.putColumns(table, columns);
        }
        return columns;
    }

    private int cacheTimeout() {
        String timeout = getProperty("cachetimeout");
        return StringUtil.isNullOrEmpty(timeout) ? 600 : StringUtil.toInt(timeout, 600);
    }

    /** A procedure call as EXEC text: "{call name(...)}", "call name" and a bare name become "EXEC name...". */
    static String procedureCall(String sql) {
        String call = sql.trim();
        if (call.startsWith("{") && call.endsWith("}")) call = call.substring(1, call.length() - 1).trim();
        if (call.regionMatches(true, 0, "call ", 0, 5)) call = call.substring(5);
        else if (call.regionMatches(true, 0, "EXEC", 0, 4)) return call;
        return "EXEC " + call;
    }

    /** Each column = value of the WHERE condition's AND terms is an input: the record's key. */
    private void addKeys(FilterCondition condition, AttributeMetadata inputs, StatementImpl.Options options) throws java.sql.SQLException {
        if (condition instanceof CompoundCondition) {
            addKeys(((CompoundCondition) condition).left, inputs, options);
            addKeys(((CompoundCondition) condition).right, inputs, options);
        } else if (condition instanceof ComparisonExpression && "=".equals(((ComparisonExpression) condition).operator)) {
            ComparisonExpression comparison = (ComparisonExpression) condition;
            inputs.set(comparison.leftOperand.value, valueOf(comparison.rightOperand, options));
        }
    }

    /** The text of a literal, or the value bound to a parameter; null for NULL. */
    private static String valueOf(ConditionValue value, StatementImpl.Options options) throws java.sql.SQLException {
        if (value.type == ValueType.Null) return null;
        if (!value.isParameter()) return value.value;
        for (ParameterEntry parameter : options.getParameters()) {
            if (parameter.name.equalsIgnoreCase(value.value)) return parameter.value == null ? null : String.valueOf(parameter.value);
        }
        throw new DriverSQLException("No value was given for the parameter " + value.value + ".");
    }

    public void open() throws Exception {
        open = true;
        log(product + " connection opened.", 2);
    }

    public void close() {
        open = false;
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
        String logfile = getProperty("logfile");
        if (logfile != null && logfile.length() > 0) {
            new FileLogSink(logfile, verbosity()).log(level, message);
        }
    }

    private int verbosity() {
        try {
            return Integer.parseInt(getProperty("verbosity").trim());
        } catch (Exception e) {
            return 1;
        }
    }
}
