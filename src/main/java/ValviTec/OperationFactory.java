package ValviTec;

/**
 * Chooses the CRM operations a statement procedure runs for a deployment type (as
 * UrlUtils.resolveServiceType gives it): the 4.0 services for "CRM4.0", the 2011 organisation
 * service otherwise. Deployments reached through a token service (online and IFD) sign in once per
 * connection; the others send their credentials with every request.
 */
public class OperationFactory {
    private final boolean crm40;
    private final boolean tokenSignIn;

    private OperationFactory(String deploymentType) {
        String type = deploymentType == null ? "" : deploymentType;
        crm40 = type.equalsIgnoreCase(CrmConstants.CRM4_IFD) || type.equalsIgnoreCase(CrmConstants.CRM4_IFD_ALIAS);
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
        if (!tokenSignIn) {
            return true;
        }
        if (StringUtil.isNullOrEmpty(connection.get("_securitydata"))) {
            return false;
        }
        String expires = connection.get("_expiredtime");
        try {
            return StringUtil.isNullOrEmpty(expires)
                || java.time.OffsetDateTime.parse(expires.trim()).toInstant().isAfter(java.time.Instant.now());
        } catch (java.time.format.DateTimeParseException e) {
            return false;
        }
    }

    /** The sign-in operation of token deployments. */
    public ResponseHandler getAuthenticationRequest() {
        return new DynamicsAuthenticator();
    }

    /** The operation reading the organisation's pricing decimal precision. */
    public ResponseHandler getPricingQuery() {
        return new PricingPrecisionQuery(getQueryOperation());
    }

    /** The operation running a FetchXML query one page at a time. */
    public ResponseHandler getFetchOperation() {
        return crm40 ? new FetchPagingProcessor() : new CrmFetchRetriever();
    }

    /** The operation running a QueryExpression (select, query and orderby inputs). */
    public ResponseHandler getQueryOperation() {
        return crm40 ? new RetrieveMultipleRequest() : new RetrieveMultipleConnector();
    }

    /** The operation listing the attributes of the request's entity set, one row each. */
    public ResponseHandler createRequest() {
        return new EntityDescriber(crm40);
    }
}
