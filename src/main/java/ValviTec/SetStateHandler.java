/*
 * Handles a request to change a record's state and status codes. execute authenticates and, when
 * needed, queries the table's column metadata with itself as the response handler, so
 * storeSecurityData can keep the value lists of the statecode and statuscode columns. Those lists
 * let text codes be resolved before the set-state operation runs against the table's entity set.
 * describe returns the operation's XML description.
 */
package ValviTec;

public class SetStateHandler extends CrmRequestOperation implements ExecutableProcedure, ResponseHandler
{
    private String statecodeValue;
    private String statuscodeValue;
    
    public SetStateHandler() {
        this.statecodeValue = "";
        this.statuscodeValue = "";
    }
    
    @Override
    public void execute(final ConnectorRequest connectorRequest) throws ConnectorException {
        this.initialize(connectorRequest);
        final OperationFactory factory = OperationFactory.create(this.deploymentType);
        this.ensureAuthenticated(factory);
        final String emptyValue = "";
        final String emptyText = "";
        final String table = connectorRequest.getAttribute("table");
        String stateCode = connectorRequest.getAttribute("statecode");
        String statusCode = connectorRequest.getAttribute("statuscode");
        // Both codes must be non-empty; otherwise the fault at the end is thrown and no request is
        // sent.
        if (!StringUtil.isNullOrEmpty(stateCode) && !StringUtil.isNullOrEmpty(statusCode)) {
            // Metadata is fetched on premise in every case, and otherwise only when a code is not
            // numeric; online numeric codes are sent without lookup.
            if (this.onPremise || (!this.onPremise && (!StringUtil.isNumeric(stateCode) || !StringUtil.isNumeric(statusCode)))) {
                this.requestParams.set("query:table", table);
                ((ExecutorContext)connectorRequest).executeQuery(new EntityColumnMetadata(), this.requestParams, this);
            }
            // matchCase carries the state to the status lookup: on premise a numeric state stays
            // numeric here while stateCode becomes its looked-up code, and a text state keeps its
            // text while matchCase gets the resolved value.
            String matchCase = stateCode;
            if (this.onPremise) {
                if (StringUtil.isNumeric(stateCode)) {
                    matchCase = stateCode;
                    stateCode = CrmRequestOperation.lookupPicklistCode("state", stateCode, this.statecodeValue);
                }
                else {
                    matchCase = CrmRequestOperation.resolvePicklistValue("StateCode", "state", stateCode, this.statecodeValue, null);
                }
            }
            else if (!StringUtil.isNumeric(stateCode)) {
                // Online, a text state is resolved, and the same value serves as matchCase.
                stateCode = CrmRequestOperation.resolvePicklistValue("StateCode", "state", stateCode, this.statecodeValue, null);
                matchCase = stateCode;
            }
            // A numeric status is sent as given; a text status is resolved against the status
            // values, using matchCase.
            if (!StringUtil.isNumeric(statusCode)) {
                statusCode = CrmRequestOperation.resolvePicklistValue("StatusCode", "status", statusCode, this.statuscodeValue, matchCase);
            }
            this.requestParams.set("statecode", stateCode);
            this.requestParams.set("statuscode", statusCode);
            this.requestParams.set("entityset", this.matchTableName(table));
            ((ExecutorContext)connectorRequest).execute(factory.setStateOperation(), this.requestParams);
            return;
        }
        throw CrmFaultFactory.formatTagged("SetStateException", "Both the StateCode and StatusCode are required to update the object's state.", new Object[0]);
    }
    
    /**
     * Receives column metadata as the response handler of the query in execute; column names match
     * regardless of case and other columns are ignored, so the value lists stay empty strings
     * unless those columns arrive.
     */
    @Override
    public void storeSecurityData(final AttributeMetadata attributeMetadata) throws ConnectorException {
        if (attributeMetadata.get("internalcolumnname").toLowerCase().equals("statecode")) {
            this.statecodeValue = attributeMetadata.get("Values");
        }
        else if (attributeMetadata.get("internalcolumnname").toLowerCase().equals("statuscode")) {
            this.statuscodeValue = attributeMetadata.get("Values");
        }
    }
    
    @Override
    public String describe() {
        final StringBuffer sb = new StringBuffer();
        sb.append("<rsb:info title='SetState'  description='Set state of entity.'>");
        sb.append("<input name='Table'         desc='The name of the table.' required='true' />");
        sb.append("<input name='Id'            desc='Name of the item being passed in.' required='true' />");
        sb.append("<input name='StateCode'     desc='StateCode.' />");
        sb.append("<input name='StatusCode'    desc='StatusCode.'/>");
        sb.append("<output name='Success'      desc='This field is true if the object was created, false otherwise.'/>");
        sb.append("</rsb:info>");
        return sb.toString();
    }
}
