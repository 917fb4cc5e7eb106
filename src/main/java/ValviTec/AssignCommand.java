/*
 * Runs the assign operation. It sets up from the request, authenticates for the deployment type
 * and puts the matched table name in entityset. It then hands the request parameters to an
 * AssignEntityOperation, which the request runs as its executor.
 */
package ValviTec;

/**
 * Assign procedure: gives an item of a table (Table, Id) to a user or team (AssigneeType,
 * AssigneeID) through the assign operation of the table's entity set.
 */
public class AssignCommand extends CrmRequestOperation implements ResponseHandler
{
	public String describe() {
		return "<rsb:info       desc='Assigns an item to the specified user.'><input name='*' desc='Inputs may vary for various operations.' /></rsb:info>";
	}

	public void execute(ConnectorRequest request) throws ConnectorException {
		initialize(request);
		ensureAuthenticated(OperationFactory.create(this.deploymentType));
		// entityset must be set before the operation runs, because the operation reads it from
		// requestParams.
		this.requestParams.set("entityset", matchTableName(request.getAttribute("table")));
		((ExecutorContext) request).execute(new AssignEntityOperation(), this.requestParams);
	}
}
