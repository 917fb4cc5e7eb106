/*
 * Lists the entities of a CRM service by sending one RetrieveAllEntitiesRequest SOAP call and
 * turning its response into output rows. execute stores the request as the output target, sets up
 * authentication, posts the envelope and hands the response to the inherited XML parser, then
 * reports any recorded error through throwIfError. The parser's processStart and processEnd
 * callbacks feed element paths and text into this class. Schema and logical names collect in
 * fields until their enclosing metadata element closes, at which point one row is pushed. Excluded
 * entity names produce no row.
 */
package ValviTec;

public class EntityListCommand extends CrmSoapRequestBuilder implements ResponseHandler {

    private static String REQUEST_BODY_TEMPLATE = "\n   <soap:Body>\n      <web:Execute>\n         <web:Request xsi:type=\"web:RetrieveAllEntitiesRequest\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n            <web:MetadataItems>EntitiesOnly</web:MetadataItems>\n            <web:RetrieveAsIfPublished>true</web:RetrieveAsIfPublished>\n         </web:Request>\n      </web:Execute>\n   </soap:Body>\n</soap:Envelope>";
    /**
     * All path constants are lower-case because incoming paths are lower-cased before comparison,
     * which makes element-name case irrelevant.
     */
    private static String ENTITY_RESULT_PATH = "/envelope/body/executeresponse/executeresult/results/keyvaluepairofstringanytype";
    private static String KEY_PATH = ENTITY_RESULT_PATH + "/key";
    private static String ENTITY_METADATA_PATH = ENTITY_RESULT_PATH + "/value/entitymetadata";
    private static String ENTITY_SCHEMA_NAME_PATH = ENTITY_METADATA_PATH + "/schemaname";
    private static String ENTITY_LOGICAL_NAME_PATH = ENTITY_METADATA_PATH + "/logicalname";
    private static String CRM_METADATA_PATH = "/envelope/body/executeresponse/response/crmmetadata/crmmetadata";
    private static String CRM_SCHEMA_NAME_PATH = CRM_METADATA_PATH + "/schemaname";
    private static String CRM_LOGICAL_NAME_PATH = CRM_METADATA_PATH + "/logicalname";
    private static String CRM_DISPLAY_NAME_PATH = CRM_METADATA_PATH + "/displayname/loclabels/loclabel/label";
    /**
     * The request whose outputs receive each entity row; set in execute before parsing begins.
     */
    private ConnectorRequest output;
    /**
     * schemaName and logicalName hold the current entity's names between child elements and are
     * cleared after each row is pushed.
     */
    private String schemaName;
    private String logicalName;
    boolean foundResults;
    boolean metadataSeen;
    private static String[] EXCLUDED_ENTITIES = new String[]{"authorizationserver", "businessprocessflowinstance", "calendarrule", "complexcontrol", "imagedescriptor", "integrationstatus", "multientitysearch", "multientitysearchentities", "partnerapplication", "postregarding", "postrole", "sqlencryptionaudit", "systemapplicationmetadata", "traceassociation", "traceregarding", "userapplicationmetadata"};
    private static String[] SYSTEM_ENTITIES = new String[]{"lookupmapping", "organizationui", "principalattributeaccessmap", "principalentitymap", "principalobjectaccessreadsnapshot", "recordcountsnapshot", "subscription", "subscriptionclients", "subscriptionmanuallytrackedobject", "subscriptionsyncinfo", "subscriptiontrackingdeletedobject", "teamtemplate", "workflowwaitsubscription"};

    public EntityListCommand() {
        this.schemaName = "";
        this.logicalName = "";
        this.foundResults = false;
        this.metadataSeen = false;
    }

    /**
     * Returns the operation's description as rsb:info markup: the shared connection inputs,
     * timeout, proxy, firewall and logfile inputs, and the entity-name and display-name outputs.
     */
    public String describe() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<rsb:info                    desc='Returns the names of all entities in MSCRM.'>");
        buffer.append(connectionInputDefs);
        buffer.append("<input name=\'timeout\'           desc=\'Timeout, in seconds, for the operation to complete. Zero (0) means no timeout.\' default=\'60\' />");
        buffer.append("<input name=\'proxy_server\'      desc=\'IP Address or host name of the proxy server used for the request.\' source=\'proxy_server\' /><input name=\'proxy_auto\'        desc=\'Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.\' source=\'proxy_auto\' value=\'TRUE,FALSE\' default=\'FALSE\' /><input name=\'proxy_port\'        desc=\'Port number of the proxy server.\' source=\'proxy_port\' /><input name=\'proxy_user\'        desc=\'User ID used to authenticate with the proxy server.\' source=\'proxy_user\' /><input name=\'proxy_password\'    desc=\'Password used to authenticate with the proxy server.\' source=\'proxy_password\' /><input name=\'proxy_authscheme\'  desc=\'The proxy server&apos;s authentication scheme.\'  values=\'BASIC, DIGEST, PROPRIETARY, NONE, NTLM\' def=\'BASIC\' /><input name=\'proxy_authtoken\'   desc=\'The proxy authentication token.\' /><input name=\'proxy_ssltype\'     desc=\'The proxy server&apos;s SSL type.\'  values=\'AUTO, ALWAYS, NEVER, TUNNEL\' def=\'AUTO\'/>");
        buffer.append("<input name=\'firewall_server\'   desc=\'IP Address or host name of the firewall.\' source=\'firewall_host\' /><input name=\'firewall_port\'     desc=\'Port number of the firewall.\' source=\'firewall_port\' /><input name=\'firewall_user\'     desc=\'User ID used to authenticate with the firewall.\' source=\'firewall_user\' /><input name=\'firewall_password\' desc=\'Password used to authenticate with the firewall.\' source=\'firewall_password\' /><input name=\'firewall_type\'     desc=\'The type of the firewall.\' values=\'NONE,TUNNEL,SOCKS4,SOCKS5\' source=\'firewall_type\' default=\'NONE\'/>");
        buffer.append("<input name=\'logfile\'           desc=\'The connector will log the exchange/transferred data to this file.\'/>");
        buffer.append("");
        buffer.append("<output name=\'" + CrmConstants.ENTITY_NAME + "\'        desc=\'The name of the entity.\' />");
        buffer.append("<output name=\'" + CrmConstants.DISPLAY_NAME + "\'        desc=\'The display name of the entity.\' />");
        buffer.append("</rsb:info>");
        return buffer.toString();
    }

    public void execute(ConnectorRequest request) throws ConnectorException {
        this.output = request;
        // Authentication is set up before the request is built, and errors caught during parsing
        // surface only through throwIfError afterwards.
        this.initAuthentication(request);
        this.listEntities(request);
        this.throwIfError("ListTablesException");
    }

    private void listEntities(ConnectorRequest request) throws ConnectorException {
        String action = this.endpointUrl(authRealm, "ListEntities");
        String body = REQUEST_BODY_TEMPLATE;
        // The SOAP header built from the request's header attribute is prepended to the fixed
        // body, which closes the envelope.
        String envelope = this.buildHeader(request.getAttribute(CrmConstants.SOAP_HEADER)) + body;
        this.initXmlParser(this.postEnvelope(connectionProperties, null, action, envelope));
    }

    @Override
    public void processEnd(String tag, String prefix, String uri, boolean closed) {
        try {
            // handleElement runs before super.processEnd, so it sees the path and text as they
            // stand when the end tag arrives, before the superclass updates them.
            this.handleElement(pathBuffer.toString(), currentElementName, textBuffer.toString());
            super.processEnd(tag, prefix, uri, closed);
        } catch (Exception e) {
            // Only the first failure's message is kept; later ones are dropped so the earliest
            // cause is reported.
            if(StringUtil.isNullOrEmpty(errorMessage)) {
                String[] arguments = new String[]{StringUtil.describeException(e)};
                errorMessage = StringUtil.format("The XML could not be parsed: {0}", arguments);
            }
        }
    }

    @Override
    public void processStart(String tag, String prefix, String uri, boolean closed) {
        try {
            // The superclass runs first so the path passed to markResultKey already includes the
            // element just opened.
            super.processStart(tag, prefix, uri, closed);
            this.markResultKey(pathBuffer.toString(), currentElementName);
        } catch (Exception e) {
            if(StringUtil.isNullOrEmpty(errorMessage)) {
                String[] arguments = new String[]{StringUtil.describeException(e)};
                errorMessage = StringUtil.format("The XML could not be parsed: {0}", arguments);
            }
        }
    }

    protected void handleElement(String path, String name, String value) throws ConnectorException {
        this.processMetadataElement(path, name, value);
    }

    // Collects schema and logical names and emits one row per allowed entity when its metadata element is reached.
    private void processMetadataElement(String path, String name, String value) throws ConnectorException {
        if(path.toLowerCase().equals(CRM_SCHEMA_NAME_PATH)) {
            this.schemaName = value;
        } else if(path.toLowerCase().equals(CRM_LOGICAL_NAME_PATH)) {
            this.logicalName = value;
        } else if(path.toLowerCase().equals(CRM_DISPLAY_NAME_PATH)) {
            this.output.setOutput(CrmConstants.DISPLAY_NAME, value);
        } else if(path.toLowerCase().equals(CRM_METADATA_PATH) && this.isAllowedEntity(this.logicalName)) {
            // If the two names differ only in case, the schema name is used for its casing:
            // "Account" and "account" give "Account", while "Foo" and "bar" give "bar".
            if(this.schemaName.toLowerCase().equals(this.logicalName.toLowerCase())) {
                this.output.setOutput(CrmConstants.ENTITY_NAME, this.schemaName);
            } else {
                this.output.setOutput(CrmConstants.ENTITY_NAME, this.logicalName);
            }

            this.output.pushOutput();
            this.schemaName = "";
            this.logicalName = "";
        }
    }

    protected void markResultKey(String path, String name) throws ConnectorException {
        // Sets foundResults once any result key/value element opens.
        if(path.toLowerCase().equals(ENTITY_RESULT_PATH)) {
            this.foundResults = true;
        }

    }

    private boolean isAllowedEntity(String entityName) {
        // Case-insensitive linear scan of EXCLUDED_ENTITIES; an empty name is allowed.
        int i = 0;

        do {
            if(i >= EXCLUDED_ENTITIES.length) {
                return true;
            }

            if(entityName.equalsIgnoreCase(EXCLUDED_ENTITIES[i])) {
                return false;
            }

            ++i;
        } while(true);
    }
}
