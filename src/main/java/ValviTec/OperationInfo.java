/*
 * Records a plug-in class with its source and kind and maps it to the name scripts use. nameOf
 * looks up the class's simple name in a fixed table and falls back to the simple name itself.
 * newInstance builds a fresh object through the no-argument constructor on every call, so no
 * instance is shared between runs.
 */
package ValviTec;

/**
 * A registered plug-in class: an operation (kind 1), formatter (2), item formatter (3) or feed
 * formatter (4), found in source (a jar name, or "" for a class folder). Its name is the one
 * scripts call it by.
 */
class OperationInfo {
  /**
   * The names scripts call classes by, where they differ from the class name: operations by their
   * op name, formatters by their formatter name. Every other class is called by its simple name.
   */
  private static final String[][] NAMES = {
    { "RetrieveEntitiesRequest", "dynamicscrmadoListTables" }, { "EntityColumnMetadata", "dynamicscrmadoListColumns" },
    { "QueryExecutor", "dynamicscrmadoExecuteSelect" }, { "MergeCommand", "dynamicscrmadoExecuteMerge" },
    { "BulkInsertOperation", "dynamicscrmadoExecutePost" }, { "DeleteCommand", "dynamicscrmadoExecuteDelete" },
    { "AssignCommand", "dynamicscrmadoAssign" }, { "AssociateRequestHandler", "dynamicscrmadoAssociateRequest" },
    { "DisassociateAction", "dynamicscrmadoDisassociateRequest" }, { "SetStateHandler", "dynamicscrmadoSetState" },
    { "ExecuteRequestCommand", "dynamicscrmadoExecuteStoredProcedure" }, { "DeviceCredentialGenerator", "dynamicscrmadoGenerateDeviceCredential" },
    { "StsUrlResolver", "dynamicscrmadoGetSTSUrl" }, { "PicklistMapping", "dynamicscrmadoGetPicklistMapping" },
    { "AttributeTableFormatter", "*" }, { "CalculatorFunction", "expr" }, { "CotFunction", "cot" },
    { "SignFunction", "sign" }, { "MonthFunction", "month" }, { "YearFunction", "year" },
    { "JsonExtractFunction", "json_extract" }, { "UtcDateFunction", "utcdate" }, { "IsAlphaNumFormatter", "isalphanum" },
    { "NumericCheckFormatter", "isnumeric" }, { "MailtoFormatter", "mailto" }, { "ModuloFormatter", "modulo" },
    { "MultiplyFunction", "multiply" }, { "RandomTextFormatter", "randomtext" }, { "SplitAttrFormatter", "rsplit" },
    { "SquareRootFunction", "sqrt" }, { "DirectoryExistsFunction", "direxists" },
    { "EscapeCharacterFunction", "escapecharacter" }, { "FileCreationTimeFunction", "filecreationtime" },
    { "FileModifiedTimeFormatter", "filemodifiedtime" }, { "ToLowerFormatter", "tolower" },
    { "OperationLister", "rsbListOperations" }, { "TableColumnsCommand", "gettablecolumns" } };

  /**
   * The plug-in class, from which both the script name and the full class name are derived.
   */
  private final Class type;
  /**
   * A jar name, or empty for a class folder.
   */
  private final String source;
  /**
   * One of 1 to 4, as listed in the class comment.
   */
  private final int kind;

  public OperationInfo(Class type, String source, int kind) {
    this.type = type;
    this.source = source;
    this.kind = kind;
  }

  /** The name a script calls the class by. */
  static String nameOf(Class type) {
    // Linear search on the simple name, so classes with the same simple name in different packages
    // get the same script name. Example: CotFunction gives "cot", while an unlisted class named
    // Foo stays "Foo".
    for (int i = 0; i < NAMES.length; i++) {
      if (NAMES[i][0].equals(type.getSimpleName())) return NAMES[i][1];
    }
    return type.getSimpleName();
  }

  public String getName() { return nameOf(type); }

  public String getClassName() { return type.getName(); }

  /** A new instance of the class, to run once. */
  public Object newInstance() throws ConnectorException {
    try {
      // Needs an accessible no-argument constructor; a missing constructor or a constructor that
      // throws surfaces as a ConnectorException naming the operation and class.
      return type.getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw new ConnectorException(getName(), "Cannot create " + getClassName() + ": " + StringUtil.describeException(e), e);
    }
  }
}
