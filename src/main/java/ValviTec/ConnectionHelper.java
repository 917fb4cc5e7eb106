/*
 * connect builds a ConnectionInfo from the connection string and collects parameters from two
 * input forms. It then runs the query, sets the outputs and pushes them. The connection is closed
 * whether the run succeeds or fails.
 */
package ValviTec;

import java.sql.SQLException;

/**
 * Runs the statement of an operation's request (query, with param:* or paramname#/paramvalue#
 * parameters) over a driver connection opened from a connection string, and outputs the number
 * of rows affected (rows) with the values the statement returns, such as the Id of an insert.
 */
class ConnectionHelper
{
    static void connect(ResponseHandler operation, ConnectorRequest request, String connectionString) throws ConnectorException {
        ConnectionInfo connection = new ConnectionInfo();
        PropertyParser properties = new PropertyParser(connectionString);
        for (PropertyEntry entry = properties.next(); entry != null; entry = properties.next()) {
            connection.setProperty(entry.name, entry.value);
        }
        StatementImpl.Options options = new StatementImpl.Options();
        AttributeMetadata inputs = request.getRequestData();
        for (String name : inputs.findNames("param:*")) {
            // substring(6) removes the "param:" prefix, so an input named param:id becomes the
            // parameter @id.
            options.getParameters().add(new ParameterEntry(parameterName(name.substring(6)), inputs.get(name)));
        }
        // paramname and paramvalue values are paired by the same index i.
        for (int i = 0; i < request.getCount("paramname"); i++) {
            options.getParameters().add(new ParameterEntry(parameterName(request.getValue("paramname", i)), request.getValue("paramvalue", i)));
        }
        try {
            connection.open();
            ResultSetBase result = connection.execute(request.getAttribute("query"), options, 0);
            // rows holds the update count when the statement changed rows, and 0 when it returned
            // a result set.
            request.setOutput("rows", String.valueOf(result == null ? connection.lastUpdateCount : 0));
            // Only the first returned row's values are output, each under its own name.
            if (result == null && connection.lastRows.length > 0) {
                for (String name : connection.lastRows[0].getNames()) {
                    request.setOutput(name, connection.lastRows[0].get(name));
                }
            }
            request.pushOutput();
        } catch (SQLException e) {
            throw new ConnectorException(StringUtil.nameOf(operation), e.getMessage());
        } catch (Exception e) {
            throw new ConnectorException(StringUtil.nameOf(operation), StringUtil.describeException(e), e);
        } finally {
            connection.close();
        }
    }

    /** A parameter's name as the statement text writes it: @name, or the position of a '?'. */
    private static String parameterName(String name) {
        // "id" becomes "@id", while "@id" and "2" stay as they are. An empty name throws at
        // charAt(0).
        return name.startsWith("@") || Character.isDigit(name.charAt(0)) ? name : "@" + name;
    }
}
