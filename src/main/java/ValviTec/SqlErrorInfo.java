/*
 * Pairs a numeric error code with a SQL state and a message. Shared instances cover common
 * failures, each with an empty message. withMessage returns a copy carrying new text, so the
 * shared instance is left unchanged.
 */
package ValviTec;

/**
 * An error code with its SQL state and message.
 */
class SqlErrorInfo {
    /**
     * Sentinel meaning no code; -1 lies outside the positive codes used below.
     */
    public static final int NO_CODE = -1;

    public static SqlErrorInfo invalidParameter = new SqlErrorInfo(1037, "HY001", "");
    public static SqlErrorInfo unsupportedType = new SqlErrorInfo(1043, "08S01", "");
    public static SqlErrorInfo syntaxError = new SqlErrorInfo(1064, "42000", "");
    public static SqlErrorInfo objectNotFound = new SqlErrorInfo(1148, "42000", "");
    public static SqlErrorInfo unknownColumn = new SqlErrorInfo(1047, "08S01", "");
    public static SqlErrorInfo unsupportedFeature = new SqlErrorInfo(1314, "0A000", "");
    public static SqlErrorInfo authFailure = new SqlErrorInfo(1045, "28000", "");
    public static SqlErrorInfo invalidSchema = new SqlErrorInfo(1049, "42000", "");

    private int code;
    private String sqlState;
    private String message;

    public SqlErrorInfo(int code, String sqlState, String message) {
        this.code = code;
        this.sqlState = sqlState;
        this.message = message;
    }

    public int getCode() {
        return this.code;
    }

    public String getSqlState() {
        return this.sqlState;
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * Keeps the code and state, so syntaxError.withMessage("bad token") gives 1064, "42000", "bad
     * token".
     */
    public SqlErrorInfo withMessage(String message) {
        return new SqlErrorInfo(this.code, this.sqlState, message);
    }

    /**
     * Passes Exception.getMessage through, which can be null.
     */
    public static String getExceptionMessage(Exception e) {
        return e.getMessage();    
    }
 }
