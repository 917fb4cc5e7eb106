/*
 * Holds the message text for errors raised elsewhere in the package. Fixed messages are public
 * static String fields, and parameterized ones come from static methods that join their arguments
 * into a fixed sentence. The class is package-private, so only code in ValviTec can reach these
 * members. No field is final, so assigning one changes the text that every later reader sees,
 * including loginFailed, which reads LoginFailedPrefix on each call. On null the builders differ:
 * some put an empty string in place of a null argument, while others let Java concatenation print
 * "null".
 */
package ValviTec;

/**
 * Fixed error message texts and builders for parameterized error messages.
 */
class ErrorMessages
{

    public static String UnknownCommand                  = "Unknown command.";
    public static String ConnectionNotOpened             = "The connection is not opened.";
    public static String EmptyDatabaseName               = "The database name cannot be empty.";
    public static String EmptyUserName                   = "The user name cannot be empty.";
    public static String EmptyPassword                   = "The password of user cannot be empty.";
    /**
     * Ends with an opening quote and no closing one; loginFailed adds the user name and the
     * closing "'.", so loginFailed("admin") gives "Login failed for user 'admin'.".
     */
    public static String LoginFailedPrefix               = "Login failed for user '";
    public static String EmptyConnectionString           = "The connection string cannot be empty.";
    public static String EmptyProviderPrefix             = "The provider prefix cannot be empty.";
    public static String NullConnection                  = "The connection cannot be null.";
    public static String NullPropertyBag                 = "The property bag cannot be null.";
    public static String NullSqlText                     = "The SQL text cannot be null.";
    public static String NullProcedureName               = "The procedure name cannot be null.";
    public static String NullFunctionName                = "The function name cannot be null.";
    public static String NullParameters                  = "The parameters cannot be null.";
    public static String NullSchemaDatabase               = "The schema database cannot be null.";
    public static String NoDatabaseSelected              = "No database selected.";
    public static String DatabaseChanged                 = "Database Changed.";
    public static String NoPreparedStatement             = "No prepared SQL statement.";
    /**
     * The text has CR LF pairs in it, so it prints over several lines and ends with a two-line
     * example that sets a variable and passes it to a procedure call.
     */
    public static String StoredProcedureParameterNames   = "Parameters to a stored procedure must be explicitly named, please set the variables and pass the variable name as parameters to the stored procedure. \r\nFor example, \r\nset @param1=123 \r\ncall myproc(@param1)";
    public static String InvalidParameterCount           = "The number of parameters specified is not valid.";
    /**
     * Has the same text as InvalidParameterCount, so the message alone does not show which of the
     * two fields a caller used.
     */
    public static String InvalidParameterNumber          = "The number of parameters specified is not valid.";
    public static String HandshakeRequired               = "Handshake is necessary for communication.";
    public static String ColumnIndexUnsupported          = "The column index is not supported from non-query result.";
    public static String StatementNotPrepared            = "The statement is not prepared.";
    public static String NoCurrentRow                    = "No current row.";
    public static String InvalidRowPacket                = "Invalid row packet.";
    public static String InvalidColumnCount              = "Invalid column count.";
    public static String InvalidDataResultType           = "Invalid data result type.";
    public static String InvalidPacketHeader             = "Invalid packet header.";
    public static String InvalidContinuousPacketHeader   = "Invalid continuous packet header.";
    public static String InvalidPacketSize               = "Invalid packet size.";
    public static String InvalidHandshakeData            = "Invalid handshake application data.";
    public static String ProtocolVersionTooLow           =
            "The protocol version must greater than 4.1.";
    public static String ProtocolVersionOnly10    =
            "Support the protocol version 10 only.";
    public static String InvalidAuthSwitchPacket         =
            "Invalid authentication switch request packet";
    public static String ExpectEofPacket                 = "Expect an EOF packet.";
    public static String InvalidServerResponse           = "Invalid response packet from server.";
    public static String NoExpectedResponse              = "No expected response packet from server.";
    public static String HandshakeInitError              =
            "Error creating handshake initialization packet.";
    public static String EofPacketError                  = "Error creating EOF packet.";
    public static String FieldPacketError                = "Error creating field packet.";
    public static String DataPacketError                 = "Error creating data packet.";
    public static String ResultSetHeaderError            = "Error creating result set header packet.";
    public static String CannotListFields                = "Cannot list fields for table";
    public static String OperationTimeout                = "The operation is timeout.";
    public static String EmptyStatement                  = "Empty statement.";
    public static String SyntaxError                     = "Syntax error.";
    public static String PrimaryKeyCriteria              = "The primary key must be the only criteria of SQL statement.";
    public static String LikeOrWhereMissing              =
            "LIKE or WHERE clause is missing.";
    public static String FromClauseMissing               =
            "FROM clause is missing.";
    public static String InputParameterMismatch          = "The input parameters count are not matched.";
    public static String NoProcedureOrFunction           = "No 'PROCEDURE' or 'FUNCTION' defines.";
    public static String NullDataPacket                  = "The data packet cannot be null.";
    public static String CannotReadStream                =
            "Cannot read bytes from the stream.";
    public static String CannotWriteStream               =
            "Cannot write bytes to the stream.";
    public static String NoParserOrStatement             = "No parser or statement.";
    public static String TypeNotSupported                = "The type is not supported.";
    public static String SettingNotSupported             = "The setting is not found or supported.";
    public static String TransactionActionNotSupported   =
            "The transaction action is not supported.";

    /**
     * A byte joins the string as a signed decimal, so a token with its high bit set prints as a
     * negative number, for example -1 rather than 255.
     */
    public static String unknownOptionToken(byte token)
    {
        return "Unknown PL_OPTION_TOKEN '"
               + token + "'";
    }

    /**
     * The text gives the received packetType first and expectedType second, the reverse of the
     * parameter order: unexpectedPacketType(4, 18) gives "Unexpected TDS Packet Type '18'. It
     * expects a '4' packet.".
     */
    public static String unexpectedPacketType(short expectedType, short packetType)
    {
        return "Unexpected TDS Packet Type '"
               + packetType
               + "'. It expects a '"
               + expectedType
               + "' packet.";
    }

    /**
     * Neither argument is checked for null, so a null featureName or version prints as "null"
     * inside the quotes.
     */
    public static String featureNotSupported(String featureName, String version)
    {
        return "The feature '"
               + featureName
               + "' is not supported in version("
               + version
               + ")";
    }

    /**
     * value.toString() is called directly, so a null value throws NullPointerException instead of
     * printing "null"; a null type still prints as "null".
     */
    public static String cannotConvert(Object value, String type)
    {
        return "The Object '"
               + value.toString()
               + "' can't be converted to '"
               + type
               + "'.";
    }

    /**
     * invalidLength(-1, "varchar") gives "The length '-1' is invalid for type 'varchar'."; the
     * type is joined with no null check.
     */
    public static String invalidLength(int len, String type)
    {
        return "The length '"
               + len
               + "' is invalid for type '"
               + type
               + "'.";
    }

    /**
     * A short joins the string as a signed decimal, like the packet types in unexpectedPacketType.
     */
    public static String unknownPacketType(short type)
    {
        return "Unknown TDS Packet Type '"
               + type
               + "'";
    }

    public static String invalidPacket(String packetName)
    {
        return "Invalid '" + packetName + "' packet.";
    }

    /**
     * A null name becomes an empty string, so databaseExists(null) gives "The database '' already
     * exists.".
     */
    public static String databaseExists(String databaseName)
    {
        return "The database '"
               + (databaseName == null ? "" : databaseName)
               + "' already exists.";
    }

    /**
     * Has no null check, unlike databaseExists, so privilegeExists(null) gives "A privilege for
     * the database 'null' already exists.".
     */
    public static String privilegeExists(String databaseName)
    {
        return "A privilege for the database '"
               + databaseName
               + "' already exists.";
    }

    public static String unknownDatabase(String databaseName)
    {
        return "Unknown database '"
               + (databaseName == null ? "" : databaseName)
               + "'";
    }

    public static String unknownProcedure(String procName)
    {
        return "Unknown store procedure '"
               + (procName == null ? "" : procName)
               + "'";
    }

    public static String packetNotSupported(String packetName)
    {
        return "The packet '"
               + (packetName == null ? "" : packetName)
               + "' is not supported.";
    }

    /**
     * The command code is printed as a plain decimal int and is not turned into a command name.
     */
    public static String commandNotSupported(int command)
    {
        return "The command '" + command + "' is not supported.";
    }

    public static String collationNotSupported(String collation)
    {
        return "The collation '"
               + collation
               + "' is not supported.";
    }

    public static String functionNotSupported(String functionName)
    {
        return "The function '"
               + (functionName == null ? "" : functionName)
               + "' is not supported.";
    }

    /**
     * The whole SQL text goes between the quotes as given, so quotes or line breaks inside the
     * statement appear in the message unchanged.
     */
    public static String statementNotSupported(String sqlText)
    {
        return "The SQL statement '"
               + (sqlText == null ? "" : sqlText)
               + "' is not supported.";
    }

    public static String requestTypeNotSupported(int requestType)
    {
        return "The Request Type '"
               + requestType
               + "' is not supported.";
    }

    /**
     * Builds the same sentence as dataTypeNameNotSupported, but from a numeric type id, which is
     * printed in decimal.
     */
    public static String dataTypeNotSupported(int typeID)
    {
        return "The data type '" + typeID + "' is not supported.";
    }

    /**
     * The name is joined with no null check, so a null name prints as 'null'.
     */
    public static String dataTypeNameNotSupported(String name)
    {
        return "The data type '" + name + "' is not supported.";
    }

    public static String nullNotSupported(String type)
    {
        return "The null value is not supported for type '"
               + type
               + "'.";
    }

    public static String unrecognizedKeyword(String keyword)
    {
        return "Unrecognized keyword: "
               + (keyword == null ? "" : keyword)
               + "'.";
    }

    public static String unrecognizedTypeName(String typeName)
    {
        return "Unrecognized type name: "
               + (typeName == null ? "" : typeName)
               + "'.";
    }

    /**
     * This builder and the not-found builders after it share one pattern: a null name becomes an
     * empty string, so the quotes come out as ''.
     */
    public static String variableNotFound(String name)
    {
        return "The variable '"
               + (name == null ? "" : name)
               + "' cannot be found.";
    }

    public static String tableNotFound(String table)
    {
        return "The table '"
               + (table == null ? "" : table)
               + "' cannot be found.";
    }

    public static String procedureNotFound(String procedure)
    {
        return "The stored procedure '" + (procedure == null ? "" : procedure) + "' cannot be found.";
    }

    public static String variableAlreadyDeclared(String varname)
    {
        return "The variable name '" + (varname == null ? "" : varname) + "' has already been declared. Variable names must be unique within a query batch or stored procedure.";
    }

    public static String functionNotFound(String function)
    {
        return "The function '" + (function == null ? "" : function) + "' cannot be found.";
    }

    public static String invalidTable(String table)
    {
        return "The table '"
               + (table == null ? "" : table)
               + "' is invalid.";
    }

    /**
     * The table is the first parameter, but the column name comes first in the text; either
     * argument, if null, becomes an empty string.
     */
    public static String columnNotFoundInTable(String table, String column)
    {
        return "The column ' "
               + (column == null ? "" : column)
               + "' cannot be found in table"
               + " '"
               + (table == null ? "" : table)
               + "'.";
    }

    public static String parameterMissing(String param)
    {
        return "The parameter '"
               + (param == null ? "" : param)
               + "' is missed.";
    }

    public static String columnNotFoundInResult(String column)
    {
        return "The column ' "
               + (column == null ? "" : column)
               + "' cannot be found in result.";
    }

    /**
     * The SQL goes at the end of a fixed three-part sentence; a null statement gives empty quotes.
     */
    public static String syntaxErrorIn(String sql)
    {
        return "There is an error in the SQL syntax; "
               + "check the manual that corresponds to your server "
               + "for the right syntax for SQL '"
               + (sql == null ? "" : sql)
               + "'.";
    }

    /**
     * Reports only the index that was passed in, for example "The index '-1' is out of range.",
     * and not the range that it missed.
     */
    public static String indexOutOfRange(int index)
    {
        return "The index '" + index + "' is out of range.";
    }

    public static String operationDenied(String name)
    {
        return "The operation '"
               + (name == null ? "" : name)
               + "' is denied by server.";
    }

    public static String executionFailed(String sql)
    {
        return "Failure executing the SQL statement '"
               + (sql == null ? "" : sql)
               + "'.";
    }

    public static String parameterNotSupplied(String proc, String name)
    {
        return "Procedure or function '"
               + proc
               + "' expects parameter '"
               + name
               + "', which was not supplied.";
    }

    /**
     * Reads LoginFailedPrefix on each call, so an assignment to that field changes every later
     * result; a null user name prints as "null".
     */
    public static String loginFailed(String userName)
    {
        return LoginFailedPrefix + userName + "'.";
    }

    /**
     * Takes no arguments and always returns the same two-part sentence.
     */
    public static String transactionAlreadyStarted()
    {
        return "Invalid transaction begin operation,"
               + " there is a started transaction for current connection.";
    }

    /**
     * The descriptor is a long, so the full 64-bit value is printed in decimal.
     */
    public static String invalidDescriptor(long descriptor)
    {
        return "The descriptor '" + descriptor + "' is invalid.";
    }

    /**
     * Builds the same sentence as functionNotSupported but has no null check, so a null name gives
     * "The function 'null' is not supported.".
     */
    public static String unsupportedFunction(String function)
    {
        return "The function '" + function + "' is not supported.";
    }

}
