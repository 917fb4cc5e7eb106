/*
 * Operation that runs an INSERT, UPDATE or DELETE statement. describe reports its inputs
 * (connection string, query, parameters given either as param:* or as numbered name/value/type
 * triples) and its outputs (affected row count plus any other returned values). execute passes the
 * request and its connection attribute to ConnectionHelper.connect, with this object as the first
 * argument.
 */
package ValviTec;

public class ExecuteStatement extends DefaultOperation implements ResponseHandler {
	public ExecuteStatement() {
	}

	public String describe() {
		return "<rsb:info desc='Execute a statement - INSERT, UPDATE or DELETE.'>" + 
			"<input name='connection' desc='The connection string to connect to the data source. This syntax of the connection string is same as the SQL syntax.' req='true' source='provider_conn'/>" +
			"<input name='query' desc='The statement to be executed.' req='true'/>" +
			// parameters
			"<input name='param:*' desc='The parameters for the Query. It is not recommended to use this style of input for Java editions.'/>" + 
			" \r\n<input name='paramname#'  desc='The name of the parameter.'/>" + 
			" \r\n<input name='paramvalue#' desc='The value of the parameter.'/> \r\n<input name='paramtype#'  desc='The type of the parameter.'/>" +

			"<output name='rows' desc='The number of rows affected by the statement.'/>"+
			"<output name='*' desc='The other values returned by the statement. E.g. the Id in case of an insert.'/>"+
			"</rsb:info>";
	}

	/**
	 * All work is left to ConnectionHelper; the query and parameter inputs are not read here.
	 */
	public void execute(ConnectorRequest request) throws ConnectorException {
		ConnectionHelper.connect(this, request, request.getAttribute("connection"));
	}
}
