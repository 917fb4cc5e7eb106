/*
 * Extends SelectStatement with the command word, the values written per column, an optional batch
 * SELECT text, and the formatter used to write operands as SQL.
 */
package ValviTec;

/**
 * A statement that writes rows (INSERT, UPDATE, UPSERT): its command word, and the formatter
 * that writes its operands back as SQL.
 */
public class WriteStatement extends SelectStatement {
    protected String commandType;
    /** The value written to each of the columns, in their order. */
    public java.util.List<ConditionValue> values = new java.util.ArrayList<ConditionValue>();
    /** The SELECT over a temporary table that gives the rows of a batch (INSERT ... SELECT, WHERE EXISTS SELECT). */
    public String selectText;
    /**
     * The formatter is null when the no-argument constructor is used.
     */
    protected OperandFormatter formatter;

    public WriteStatement() {
    }

    public WriteStatement(OperandFormatter formatter) {
        this.formatter = formatter;
    }

    public String getCommandType() {
        return commandType;
    }

    /**
     * A new empty statement of the same kind, used when the statement is copied.
     */
    protected SelectStatement createStatement() {
        // The copy receives the same formatter object, so the original and the copy share it.
        return new WriteStatement(formatter);
    }
}
