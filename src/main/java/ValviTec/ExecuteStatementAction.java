/*
 * Command handler that reads the statement's value, turns it into command text, prepares it and
 * runs it. Any exception is rethrown as a CodedException with code 0x14 and the original message
 * text.
 */
package ValviTec;

class ExecuteStatementAction
    extends CommandHandler {

    public ExecuteStatementAction() {
    }

    @Override
    public void dispatch(ConnectionHandle context, CommandSpec statement, Object[] args) throws CodedException {
        try {
            runCommand(context,
                    prepareCommand(context, statement, 0, context.prepareText(context.readValue(statement, false)), null),
                    (short) 0, true);
        } catch (Exception x) {
            throw new CodedException(0x14, CrmException2.messageOf(x));
        }
    }
}

/** end ExecuteStatementAction class definition **/
