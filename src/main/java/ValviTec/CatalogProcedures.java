/*
 * Builds the result sets for catalog procedure calls. Fixed answers such as server info, version,
 * table types and datatype info are filled at once. Per-session answers (databases, current user)
 * override fill to read the calling connection. The metadata answers call a DatabaseMetaData
 * method and wrap its result set with ResultProducer.of under the TDS column names. All of them
 * read positional parameters through arg, widen a missing name to every name through pattern, and
 * turn any SQLException into a CodedException through failed.
 */
package ValviTec;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The catalog stored procedures a TDS client calls, answered from the JDBC metadata of the
 * database's connection. Parameters are taken by position, as the procedures declare them; a
 * qualifier (catalog) parameter names the exposed database, which the connection already is, so
 * it is not passed on.
 */
class CatalogProcedures
{
  static final String SERVER_INFO = "sp_server_info";
  static final String DATABASES = "sp_databases";
  static final String VERSION = "xp_msver";
  static final String TABLE_TYPES = "sp_table_types";
  static final String DATATYPE_INFO = "sp_datatype_info";
  static final String CURRENT_USER = "sp_current_user";
  static final String RESET_CONNECTION = "sp_reset_connection";
  static final String UNPREPARE = "sp_unprepare";
  static final String SET_OPTION = "sp_setoption";
  static final String TABLES = "sp_tables";
  static final String COLUMNS = "sp_columns";
  static final String PRIMARY_KEYS = "sp_pkeys";
  static final String FOREIGN_KEYS = "sp_fkeys";
  static final String STATISTICS = "sp_statistics";
  static final String SPECIAL_COLUMNS = "sp_special_columns";
  static final String STORED_PROCEDURES = "sp_stored_procedures";
  static final String PROCEDURE_COLUMNS = "sp_sproc_columns";

  /** The version the server gives in pre-login. */
  static final String SERVER_VERSION = "15.0.2000";
  /**
   * Shared by tableTypes and tables, so both answers have the same columns.
   */
  private static final String[] TABLE_COLUMNS = { "TABLE_QUALIFIER", "TABLE_OWNER", "TABLE_NAME", "TABLE_TYPE", "REMARKS" };

  static ResultProducer serverInfo(ServerSettings settings)
  {
    // Two fixed rows, ids 1 and 2, the second giving SERVER_VERSION; nothing is read from the
    // connection.
    ResultProducer result = new ResultProducer("ATTRIBUTE_ID", "ATTRIBUTE_NAME", "ATTRIBUTE_VALUE");
    result.add(1, "DBMS_NAME", "CRM");
    result.add(2, "DBMS_VER", SERVER_VERSION);
    return result;
  }

  static ResultProducer databases()
  {
    // fill runs later with the calling connection, so the list is that session's databases; size
    // and remarks are left null.
    return new ResultProducer("DATABASE_NAME", "DATABASE_SIZE", "REMARKS") {
      @Override
      void fill(ConnectionHandle connection)
      {
        for (String name : connection.getSession().databases)
          add(name, null, null);
      }
    };
  }

  static ResultProducer version()
  {
    ResultProducer result = new ResultProducer("Index", "Name", "Internal_Value", "Character_Value");
    // A single row at index 2 that reports SERVER_VERSION as the character value.
    result.add(2, "ProductVersion", null, SERVER_VERSION);
    return result;
  }

  static ResultProducer tableTypes()
  {
    ResultProducer result = new ResultProducer(TABLE_COLUMNS);
    // Only TABLE and VIEW are offered, in that order.
    result.add(null, null, null, "TABLE", null);
    result.add(null, null, null, "VIEW", null);
    return result;
  }

  /** Every value is sent as nvarchar, so that is the one type listed. */
  static ResultProducer datatypeInfo(ProcedureParameter[] args)
  {
    ResultProducer result = new ResultProducer("TYPE_NAME", "DATA_TYPE", "PRECISION", "LITERAL_PREFIX", "LITERAL_SUFFIX",
        "CREATE_PARAMS", "NULLABLE", "CASE_SENSITIVE", "SEARCHABLE", "UNSIGNED_ATTRIBUTE", "MONEY", "AUTO_INCREMENT",
        "LOCAL_TYPE_NAME", "MINIMUM_SCALE", "MAXIMUM_SCALE", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "NUM_PREC_RADIX",
        "INTERVAL_PRECISION", "USERTYPE");
    // The optional first parameter filters by JDBC type code. Only a missing code or
    // Types.NVARCHAR gives the row, and non-numeric text throws NumberFormatException.
    String type = arg(args, 0);
    // The row gives 4000 as the precision and N' and ' as the literal delimiters. It marks the
    // type nullable (1), case-insensitive (0) and searchable (3, the JDBC typeSearchable value).
    if (type == null || Integer.parseInt(type) == Types.NVARCHAR)
      result.add("nvarchar", Types.NVARCHAR, 4000, "N'", "'", "max length", 1, 0, 3, null, 0, null, "nvarchar", null,
          null, Types.NVARCHAR, null, null, null, 0);
    return result;
  }

  static ResultProducer currentUser()
  {
    return new ResultProducer("USER_NAME") {
      @Override
      void fill(ConnectionHandle connection)
      {
        // The user of the session that runs the procedure, read when fill runs.
        add(connection.getSession().user);
      }
    };
  }

  static ResultProducer tables(ConnectionInfo info, ProcedureParameter[] args, String[] metadataOptions, NameTriple table) throws CodedException
  {
    // Parameter 3 lists the table types; when it is missing, the metadataOptions passed in are
    // used instead.
    String types = arg(args, 3);
    // Quotes are stripped and the text split on commas with any surrounding spaces, so 'TABLE',
    // 'VIEW' becomes TABLE and VIEW.
    String[] typeList = types == null ? metadataOptions : types.replace("'", "").replace("\"", "").split("\\s*,\\s*");
    try
    {
      // The catalog is null because the connection already is the database. The owner (parameter
      // 1) is passed as given, so a missing owner stays null and does not narrow the search, while
      // a missing table name (parameter 0) becomes %.
      return ResultProducer.of(metadata(info).getTables(null, arg(args, 1), pattern(arg(args, 0)), typeList), TABLE_COLUMNS);
    }
    catch (SQLException e)
    {
      throw failed(e);
    }
  }

  static ResultProducer columns(ConnectionInfo info, ProcedureParameter[] args, String[] metadataOptions, NameTriple table) throws CodedException
  {
    try
    {
      // Parameter 3 is the column name. Table and column both default to %, so a call with only
      // the owner lists every column it can see.
      return ResultProducer.of(metadata(info).getColumns(null, arg(args, 1), pattern(arg(args, 0)), pattern(arg(args, 3))),
          "TABLE_QUALIFIER", "TABLE_OWNER", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH",
          "SCALE", "RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH",
          "ORDINAL_POSITION", "IS_NULLABLE");
    }
    catch (SQLException e)
    {
      throw failed(e);
    }
  }

  static ResultProducer primaryKeys(ConnectionInfo info, ProcedureParameter[] args, NameTriple table) throws CodedException
  {
    try
    {
      // The table name is not widened, because getPrimaryKeys takes an exact name rather than a
      // pattern.
      return ResultProducer.of(metadata(info).getPrimaryKeys(null, arg(args, 1), arg(args, 0)),
          "TABLE_QUALIFIER", "TABLE_OWNER", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME");
    }
    catch (SQLException e)
    {
      throw failed(e);
    }
  }

  /** Keys between the two tables, or exported by the primary-key table, or imported by the other. */
  static ResultProducer foreignKeys(ConnectionInfo info, ProcedureParameter[] args, NameTriple table) throws CodedException
  {
    String[] columns = { "PKTABLE_QUALIFIER", "PKTABLE_OWNER", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_QUALIFIER",
        "FKTABLE_OWNER", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME",
        "DEFERRABILITY" };
    try
    {
      DatabaseMetaData meta = metadata(info);
      String pkTable = arg(args, 0);
      String fkTable = arg(args, 3);
      // Parameters 0 and 1 name the primary-key table and its owner, and 3 and 4 the foreign-key
      // table and its owner. Which call is made depends only on which table names are present.
      if (pkTable != null && fkTable != null)
        return ResultProducer.of(meta.getCrossReference(null, arg(args, 1), pkTable, null, arg(args, 4), fkTable), columns);
      if (pkTable != null)
        return ResultProducer.of(meta.getExportedKeys(null, arg(args, 1), pkTable), columns);
      // With neither table given, fkTable is null and is passed on unchanged.
      return ResultProducer.of(meta.getImportedKeys(null, arg(args, 4), fkTable), columns);
    }
    catch (SQLException e)
    {
      throw failed(e);
    }
  }

  static ResultProducer statistics(ConnectionInfo info, ProcedureParameter[] args, NameTriple table) throws CodedException
  {
    try
    {
      // Parameter 4 equal to Y asks for unique indexes only. Parameter 5 other than E allows
      // approximate statistics. With both missing, unique is false and approximate is true.
      return ResultProducer.of(metadata(info).getIndexInfo(null, arg(args, 1), arg(args, 0), "Y".equalsIgnoreCase(arg(args, 4)),
          !"E".equalsIgnoreCase(arg(args, 5))), "TABLE_QUALIFIER", "TABLE_OWNER", "TABLE_NAME", "NON_UNIQUE", "INDEX_QUALIFIER",
          "INDEX_NAME", "TYPE", "SEQ_IN_INDEX", "COLUMN_NAME", "COLLATION", "CARDINALITY", "PAGES", "FILTER_CONDITION");
    }
    catch (SQLException e)
    {
      throw failed(e);
    }
  }

  static ResultProducer specialColumns(ConnectionInfo info, ProcedureParameter[] args, NameTriple table) throws CodedException
  {
    String[] columns = { "SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "PSEUDO_COLUMN" };
    try
    {
      DatabaseMetaData meta = metadata(info);
      // V in parameter 3 asks for version columns; anything else, including a missing value, asks
      // for the best row identifier.
      if ("V".equalsIgnoreCase(arg(args, 3)))
        return ResultProducer.of(meta.getVersionColumns(null, arg(args, 1), arg(args, 0)), columns);
      // The scope is fixed to the session. O in parameter 5 excludes nullable columns; any other
      // value includes them.
      return ResultProducer.of(meta.getBestRowIdentifier(null, arg(args, 1), arg(args, 0),
          DatabaseMetaData.bestRowSession, !"O".equalsIgnoreCase(arg(args, 5))), columns);
    }
    catch (SQLException e)
    {
      throw failed(e);
    }
  }

  static ResultProducer storedProcedures(ConnectionInfo info, String catalog, ProcedureParameter[] args, NameTriple table) throws CodedException
  {
    try
    {
      // Unlike the other metadata calls, the catalog here comes from the caller instead of being
      // null.
      return ResultProducer.of(metadata(info).getProcedures(catalog, arg(args, 1), pattern(arg(args, 0))),
          "PROCEDURE_QUALIFIER", "PROCEDURE_OWNER", "PROCEDURE_NAME", "NUM_INPUT_PARAMS", "NUM_OUTPUT_PARAMS",
          "NUM_RESULT_SETS", "REMARKS", "PROCEDURE_TYPE");
    }
    catch (SQLException e)
    {
      throw failed(e);
    }
  }

  static ResultProducer procedureColumns(ConnectionInfo info, String catalog, ProcedureParameter[] args, NameTriple table) throws CodedException
  {
    try
    {
      // Parameter 3 is the column name, widened to % like the procedure name.
      return ResultProducer.of(metadata(info).getProcedureColumns(catalog, arg(args, 1),
          pattern(arg(args, 0)), pattern(arg(args, 3))), "PROCEDURE_QUALIFIER", "PROCEDURE_OWNER", "PROCEDURE_NAME",
          "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE",
          "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE");
    }
    catch (SQLException e)
    {
      throw failed(e);
    }
  }

  /** The JDBC metadata of the database's connection (the session's, left open). */
  private static DatabaseMetaData metadata(ConnectionInfo info) throws SQLException
  {
    // Each call asks JdbcObjectFactory for the connection again before reading its metadata.
    return JdbcObjectFactory.createConnection(info).getMetaData();
  }

  private static CodedException failed(SQLException e)
  {
    // Every metadata failure gets the same retry code, carrying the SQLException's message.
    return new CodedException(CodedException.RETRY_CODE_ONE, CrmException2.messageOf(e));
  }

  /** The text of the parameter at the position, null when it is missing, null or empty. */
  private static String arg(ProcedureParameter[] args, int position)
  {
    // A position past the end counts as missing, so callers can read optional trailing parameters
    // without checking the length.
    if (args == null || position >= args.length || args[position] == null || args[position].value == null)
      return null;
    String text = args[position].value.toString();
    // Empty text counts as missing: an empty owner becomes null, and an empty table name becomes %
    // through pattern.
    return text.length() == 0 ? null : text;
  }

  private static String pattern(String value)
  {
    // % matches every name in a JDBC pattern argument.
    return value == null ? "%" : value;
  }
}
