package ValviTec;

/**
 * The ExecuteRequest procedure: runs the Execute operation of the connection's version, as
 * OperationFactory.getService chooses it (CrmExecute on 4.0, CrmExecuteConnector on 2011 and later).
 */
public class ExecuteRequestCommand extends CrmRequestOperation implements ResponseHandler {
    public String describe() {
        return new CrmExecute().describe();
    }

    public void execute(ConnectorRequest request) throws ConnectorException {
        initialize(request);
        OperationFactory factory = OperationFactory.create(deploymentType);
        ensureAuthenticated(factory);
        ((ExecutorContext) request).execute(factory.getService(), requestParams);
    }
}
