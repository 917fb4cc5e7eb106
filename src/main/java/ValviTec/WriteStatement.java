package ValviTec;

/**
 * A statement that writes rows (INSERT, UPDATE, UPSERT): its command word, and the formatter
 * that writes its operands back as SQL.
 */
public class WriteStatement extends SelectStatement {
    protected String commandType;
    protected OperandFormatter formatter;

    public WriteStatement() {
    }

    public WriteStatement(OperandFormatter formatter) {
        this.formatter = formatter;
    }

    /**
     * A new empty statement of the same kind, used when the statement is copied.
     */
    protected SelectStatement createStatement() {
        return new WriteStatement(formatter);
    }
}
