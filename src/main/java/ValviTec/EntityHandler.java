/*
 * Lists the organisation's entities as table rows. execute picks the entity-list operation for the
 * connection's service type, runs it through the request as an ExecutorContext, and pushes one row
 * per named entity.
 */
package ValviTec;

/**
 * Lists the tables of the organisation: one row per entity with tablename (its SQL name) and
 * internaltablename (the entity's logical name).
 */
public class EntityHandler implements ResponseHandler {
    public String describe() {
        return "<rsb:info desc='Lists the tables.'>"
            + "<output name='tablename' desc='The name of the table.' />"
            + "<output name='internaltablename' desc='The logical name of the entity.' />" + "</rsb:info>";
    }

    public void execute(ConnectorRequest request) throws ConnectorException {
        // Only the CRM4_IFD service type uses EntityListCommand; any other type uses
        // RetrieveEntitiesRequest.
        boolean crm40 = UrlUtils.resolveServiceType(request.getRequestData()).equalsIgnoreCase(CrmConstants.CRM4_IFD);
        ResponseHandler list = crm40 ? new EntityListCommand() : new RetrieveEntitiesRequest();
        for (AttributeMetadata entity : ((ExecutorContext) request).executeQuery(list, request.getRequestData())) {
            String name = entity.get(CrmConstants.ENTITY_NAME);
            // Rows without an entity name are skipped.
            if (StringUtil.isNullOrEmpty(name)) {
                continue;
            }
            request.setOutput("tablename", name);
            // The same name, lower-cased.
            request.setOutput("internaltablename", name.toLowerCase());
            request.pushOutput();
        }
    }
}
