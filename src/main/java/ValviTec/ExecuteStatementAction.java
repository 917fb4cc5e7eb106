package ValviTec;

class ExecuteStatementAction
    extends StatementAction {

    public ExecuteStatementAction() {
    }

    @Override
    public void execute(ExecutionContext context, StatementNode statement, Object[] args) throws CodedException {
        try {
            runCommand(context,
                    prepareCommand(context, statement, 0, context.prepareText(context.resolveText(statement, false)), null),
                    (short) 0, true);
        } catch (Exception x) {
            throw new CodedException(0x14, MessageException.describe(x));
        }
    }
}

/** end ExecuteStatementAction class definition **/
