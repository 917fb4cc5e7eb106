/*
 * Reduces the deployment type to two flags in the constructor, and every getter then picks the 4.0
 * or 2011 class from crm40. Bulk, delete and sign-in operations are the same for both versions.
 * hasSession reads the connection's stored token fields to tell the caller whether to run the
 * sign-in operation first.
 */
package ValviTec;

/**
 * Chooses the CRM operations a statement procedure runs for a deployment type (as
 * UrlUtils.resolveServiceType gives it): the 4.0 services for "CRM4.0", the 2011 organisation
 * service otherwise. Deployments reached through a token service (online and IFD) sign in once per
 * connection; the others send their credentials with every request.
 */
public class OperationFactory {
    /**
     * True only for the two 4.0 deployment names; it selects the 4.0 classes throughout.
     */
    private final boolean crm40;
    /**
     * True for deployments that must hold a security token before other requests run.
     */
    private final boolean tokenSignIn;

    private OperationFactory(String deploymentType) {
        // A null type is treated as empty, which matches neither flag, so it takes the 2011
        // classes and needs no token.
        String type = deploymentType == null ? "" : deploymentType;
        crm40 = type.equalsIgnoreCase(CrmConstants.CRM4_IFD) || type.equalsIgnoreCase(CrmConstants.CRM4_IFD_ALIAS);
        // Matched without regard to case; the prefix test lets every name beginning with
        // "crmonline" count as online.
        tokenSignIn = type.equalsIgnoreCase(CrmConstants.OFFICE365) || type.equalsIgnoreCase(CrmConstants.CRM2011_IFD)
            || type.toLowerCase().startsWith("crmonline") || type.equalsIgnoreCase("CRM2013IFD")
            || type.equalsIgnoreCase(CrmConstants.DYNAMICS365);
    }

    public static OperationFactory create(String deploymentType) {
        return new OperationFactory(deploymentType);
    }

    /**
     * True when no sign-in is needed: the deployment takes credentials with every request, or the
     * connection holds a security token that has not expired (_expiredtime, ISO date-time).
     */
    public boolean hasSession(AttributeMetadata connection) {
        // Deployments without a token service are always ready.
        if (!tokenSignIn) {
            return true;
        }
        // An empty or absent token means no session, whatever the expiry says.
        if (StringUtil.isNullOrEmpty(connection.get("_securitydata"))) {
            return false;
        }
        String expires = connection.get("_expiredtime");
        try {
            // An empty expiry counts as never expiring; otherwise the token is live only while its
            // expiry lies after now.
            return StringUtil.isNullOrEmpty(expires)
                || java.time.OffsetDateTime.parse(expires.trim()).toInstant().isAfter(java.time.Instant.now());
        } catch (java.time.format.DateTimeParseException e) {
            // Unreadable expiry text forces a new sign-in instead of failing the request.
            return false;
        }
    }

    /** The sign-in operation of token deployments. */
    public ResponseHandler getAuthenticationRequest() {
        return new DynamicsAuthenticator();
    }

    /** The operation reading the organisation's pricing decimal precision. */
    public ResponseHandler getPricingQuery() {
        // Wraps the query operation, so the pricing query follows the same version choice.
        return new PricingPrecisionQuery(getQueryOperation());
    }

    /** The operation running a FetchXML query one page at a time. */
    public ResponseHandler getFetchOperation() {
        return crm40 ? new FetchPagingProcessor() : new CrmFetchRetriever();
    }

    /** The operation running a QueryExpression (select, query and orderby inputs). */
    public ResponseHandler getQueryOperation() {
        if (!crm40) return new RetrieveMultipleConnector();
        // the 4.0 search takes the criteria from "criteria" (a "query" is FetchXML to it)
        return new RetrieveMultipleRequest() {
            public void execute(ConnectorRequest request) throws ConnectorException {
                // The query is copied before it is blanked, so the 4.0 search receives the
                // criteria only through EXTRA_QUERY.
                request.getRequestData().set(CrmConstants.EXTRA_QUERY, request.getAttribute(CrmConstants.QUERY));
                request.getRequestData().set(CrmConstants.QUERY, "");
                super.execute(request);
            }
        };
    }

    /** The operation listing the attributes of the request's entity set, one row each. */
    public ResponseHandler createRequest() {
        // The describer gets the version flag instead of a separate class per version.
        return new EntityDescriber(crm40);
    }

    /** The operation creating one entity (entityset, newid, propertyname#/value#/type#). */
    public ResponseHandler createOperation() {
        return crm40 ? new SoapCreateCommand() : new CreateEntityOperation();
    }

    /** The operation adding a member to a marketing list (entityid, listid). */
    public ResponseHandler listMemberOperation() {
        return crm40 ? new AddMemberList() : new AddMemberListHandler();
    }

    /** The operation adding an item to a campaign (campaignid, entityid, entity name). */
    public ResponseHandler campaignItemOperation() {
        return crm40 ? new AddItemCampaign() : new AddItemCampaignHandler();
    }

    /** The operation creating the numbered requests in one ExecuteMultiple call. */
    public ResponseHandler bulkOperation() {
        // Used for both versions, as are the other ExecuteMultiple and delete operations below.
        return new AddEntities();
    }

    /** The operation deleting a range of numbered entities in one ExecuteMultiple call. */
    public ResponseHandler getBulkOperation() {
        return new DeleteEntities();
    }

    /** The operation updating one entity (entityset, id, primarykey on 4.0, propertyname#/value#/type#). */
    public ResponseHandler updateOperation() {
        return crm40 ? new UpdateConnector() : new UpdateEntityConnector();
    }

    /** The operation updating the numbered requests in one ExecuteMultiple call. */
    public ResponseHandler getUpdateOperation() {
        return new MultipleUpdateRequest();
    }

    /** The operation deleting one entity (entityset, id). */
    public ResponseHandler getEntityOperation() {
        return new DeleteEntityConnector();
    }

    /** The operation removing a member from a marketing list (listid_id and entityid_id properties). */
    public ResponseHandler getListMemberOperation() {
        return crm40 ? new RemoveMemberList() : new RemoveMemberListHandler();
    }

    /** The operation removing an item from a campaign (campaignid, entityid). */
    public ResponseHandler getCampaignItemOperation() {
        return crm40 ? new RemoveCampaignItemOperation() : new RemoveCampaignItemConnector();
    }

    /** The operation setting an entity's state and status. */
    public ResponseHandler setStateOperation() {
        return crm40 ? new SetStateEntityRequest() : new SetStateRequestHandler();
    }

    /** The operation running a generic Execute request (ParamName#/ParamType#/ParamValue#). */
    public ResponseHandler getService() {
        return crm40 ? new CrmExecute() : new CrmExecuteConnector();
    }
}
