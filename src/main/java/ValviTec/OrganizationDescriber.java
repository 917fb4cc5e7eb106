/*
 * Looks up an organization by name in a CRM deployment and outputs that organization's properties.
 * execute first stores the request so the parse callbacks can add outputs, then initializes
 * authentication, then checks the credentials. A discovery SOAP request finds the organization id,
 * and a retrieve request fetches the organization's details. The response goes to the base class
 * XML parser. Its start callback records each property's Name attribute, and its end callback adds
 * the property's value text as an output under that name. After that the collected outputs are
 * pushed.
 */
package ValviTec;

public  class OrganizationDescriber extends CrmSoapRequestBuilder implements ResponseHandler {
    /**
     * Kept in lower case because the parser path is lower-cased before it is compared, which makes
     * the match case-insensitive.
     */
    private static String PROPERTY_PATH = "/envelope/body/executeresponse/response/businessentity/properties/property";
    private static String PROPERTY_VALUE_PATH = PROPERTY_PATH + "/value";
    /**
     * Name attribute of the property element seen most recently; it becomes the output name for
     * that property's value.
     */
    private String organizationName = "";
    /**
     * Set by execute before any parsing, because handleValueElement writes into it.
     */
    private ConnectorRequest output = null;
    /**
     * %1$s takes the user name and %2$s the password, both XML-escaped by findOrganizationId
     * before formatting.
     */
    private static String DISCOVERY_REQUEST_TEMPLATE = "\n" +
"<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:crm=\"http://schemas.microsoft.com/crm/2007/CrmDiscoveryService\">\n" +
"   <soap:Header/>\n" +
"   <soap:Body>\n" +
"      <crm:Execute>\n" +
"         <crm:Request xsi:type=\"crm:RetrieveOrganizationsRequest\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
"            <crm:UserId>%1$s</crm:UserId>\n" +
"            <crm:Password>%2$s</crm:Password>\n" +
"         </crm:Request>\n" +
"      </crm:Execute>\n" +
"   </soap:Body>\n" +
"</soap:Envelope>";    
    /**
     * Begins at the SOAP body because storeOrganizationId puts the output of buildHeader in front
     * of it; %1$s takes the organization id.
     */
    private static String ORG_DETAIL_REQUEST_TEMPLATE = "\n" +
"  <soap:Body>\n" +
"      <Execute xmlns=\"http://schemas.microsoft.com/crm/2007/WebServices\">\n" +
"         <Request xsi:type=\"RetrieveRequest\" ReturnDynamicEntities=\"true\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
"            <Target xsi:type=\"TargetRetrieveOrganization\">\n" +
"               <EntityId>%1$s</EntityId>\n" +
"            </Target>\n" +
"            <ColumnSet xsi:type=\"q1:AllColumns\" xmlns:q1=\"http://schemas.microsoft.com/crm/2006/Query\"/>\n" +
"         </Request>\n" +
"      </Execute>\n" +
"   </soap:Body>\n" +
"</soap:Envelope>";
    private static String RETRIEVE_REQUEST_TEMPLATE = "\n" +
"<soap:Body>\n" +
"      <web:Retrieve>\n" +
"         <web:entityName>%1$s</web:entityName>\n" +
"         <web:id>%2$s</web:id>\n" +
"         <web:columnSet xsi:type=\"ns2:AllColumns\" xmlns:ns2=\"http://schemas.microsoft.com/crm/2006/Query\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"/>\n" +
"      </web:Retrieve>\n" +
"   </soap:Body>\n" +
"</soap:Envelope>";          
    
    /**
     * Each input tag is left open and closed by the next append; the base class supplies the
     * security inputs and the wildcard output.
     */
    public String describe() 
    {
        StringBuffer desc = new StringBuffer();
        desc.append("<rsb:info ");
        desc.append(" desc='Returns information about a specific entity and its columns in MSCRM.'>");
        desc.append(securityInputDefs);
        desc.append("<input name='organizationname'       />");
        desc.append("<input name='timeout'           desc='Timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60'");
        // proxy_http
		desc.append(" />");
        desc.append("<input name='proxy_server'      desc='IP Address or host name of the proxy server used for the request.' source='proxy_server'");
		desc.append(" />");
        desc.append("<input name='proxy_auto'        desc='Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE'");
		desc.append(" />");
        desc.append("<input name='proxy_port'        desc='Port number of the proxy server.' source='proxy_port'");
		desc.append(" />");
        desc.append("<input name='proxy_user'        desc='User ID used to authenticate with the proxy server.' source='proxy_user'");
		desc.append(" />");
        desc.append("<input name='proxy_password'    desc='Password used to authenticate with the proxy server.' source='proxy_password'");
        desc.append(" />");
        desc.append("<input name='proxy_authscheme'  desc='The proxy server&apos;s authentication scheme.'  values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC'");
        desc.append(" />");
        desc.append("<input name='proxy_authtoken'   desc='The proxy authentication token.'");
		desc.append(" />");
        desc.append("<input name='proxy_ssltype'     desc='The proxy server&apos;s SSL type.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'");
		desc.append("/>");
		//firewall
        desc.append("<input name='firewall_server'   desc='IP Address or host name of the firewall.' source='firewall_host'");
		desc.append(" />");
        desc.append("<input name='firewall_port'     desc='Port number of the firewall.' source='firewall_port'");
		desc.append(" />");
        desc.append("<input name='firewall_user'     desc='User ID used to authenticate with the firewall.' source='firewall_user'");
		desc.append(" />");
        desc.append("<input name='firewall_password' desc='Password used to authenticate with the firewall.' source='firewall_password'");
        desc.append(" />");
        desc.append("<input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'");
		desc.append("/>");
        //TRACE
		desc.append("<input name='logfile'           desc='The connector will log the exchange/transferred data to this file.'");
		desc.append("/>");
        desc.append("");
        //OUTPUTS
		desc.append(wildcardOutputDef);
		desc.append("</rsb:info>");
        return  desc.toString();
    }

    /**
     * The order matters: output must be set before parsing adds to it, and pushOutput runs only
     * after runDescribe has parsed every property.
     */
    public void execute(ConnectorRequest request) throws ConnectorException 
    {
        output = request;
        initAuthentication(request);
        runDescribe(request);
        request.pushOutput();
    }
    
    /**
     * The detail request for orgId goes to the organisation service endpoint under authRealm,
     * after the header built from the discovery URL attribute.
     */
    protected void storeOrganizationId(ConnectorRequest aRequest, String orgId) throws ConnectorException
    {
        // Holds the organization service URL, despite its name; postEnvelope receives it as the
        // target.
        String compVarName = endpointUrl(authRealm,"Organization");
        String url;
        String response;
        url = buildHeader(aRequest.getAttribute(CrmConstants.DISCOVERY_URL));
        url += buildOrgDetailRequest(orgId);
        response = postEnvelope(connectionProperties, null, compVarName, url);
        // The start and end callbacks overridden below turn the response's property elements into
        // outputs.
        initXmlParser(response);
    }
    
    /**
     * Every failure, including the blank-credential errors thrown in describeWithCredentials, is
     * rethrown as DescribeOrgException with the original exception's description.
     */
    private void runDescribe(ConnectorRequest request) throws ConnectorException {
        try 
        {
            describeWithCredentials(request);
        } 
        catch (Exception e) 
        {
            throw CrmFaultFactory.formatTagged("DescribeOrgException", "An error ocurred during response XML parsing: {0}", new Object[]{StringUtil.describeException(e)});
        }
    }    

    /**
     * Both credentials must be non-blank before any request is sent; the id lookup must come
     * before the detail request because that request needs the id.
     */
    protected void describeWithCredentials(ConnectorRequest aRequest) throws ConnectorException
    {
        String userName = aRequest.getAttribute(CrmConstants.USER_NAME);
        if(StringUtil.isBlank(userName)) {
            throw CrmFaultFactory.formatTagged("CoreException", "The user attribute is null or empty", new Object[0]);
        }
        
        String password = aRequest.getAttribute(CrmConstants.PASSWORD);
        if(StringUtil.isBlank(password)) {
            throw CrmFaultFactory.formatTagged("CoreException", "The password attribute is null or empty", new Object[0]);
        }
        
        String orgId = findOrganizationId(userName, password);
        storeOrganizationId(aRequest, orgId);
    }
    
    private String buildOrgDetailRequest(String orgId) throws ConnectorException
    {
        return String.format(ORG_DETAIL_REQUEST_TEMPLATE, orgId);
    }
    
    /**
     * The wanted name comes from the server URL and the ORGANIZATION_NAME setting through
     * UrlUtils. Names and ids are read as parallel match lists, so entry i of one list is paired
     * with entry i of the other. The first case-insensitive match wins; for example, a wanted
     * "sales" matches a returned "Sales", and orgName takes the server's spelling. If nothing
     * matches, the id stays blank and a CoreException names the organization.
     */
    private String findOrganizationId(String userName, String password) throws ConnectorException
    {
        String organizationId;
        String orgName = connectionProperties.get(CrmConstants.SERVER_URL); 
        orgName = UrlUtils.resolveOrganizationName(orgName, connectionProperties.get(CrmConstants.ORGANIZATION_NAME));
        String url = getDiscoveryUrl(authRealm);
        // The credentials are escaped so characters such as < or & in a password cannot break the
        // envelope.
        String request = String.format(DISCOVERY_REQUEST_TEMPLATE, StringUtil.escapeXml(userName), StringUtil.escapeXml(password));
        String response = postEnvelope(connectionProperties, null, url, request);
        
        final String nameXPath = "/Envelope/Body/ExecuteResponse/Response/OrganizationDetails/OrganizationDetail/OrganizationName";
        final String idXPath = "/Envelope/Body/ExecuteResponse/Response/OrganizationDetails/OrganizationDetail/OrganizationId";
        
        XmlQuery xmlPathQuery = new XmlQuery();
        xmlPathQuery.addPath(nameXPath);
        xmlPathQuery.addPath(idXPath);
        xmlPathQuery.setXml(response);
        
        int orgCount = xmlPathQuery.countMatches(nameXPath);
        organizationId = "";
        for (int i = 0; i < orgCount; i++) {
            String name = xmlPathQuery.getMatch(nameXPath, i);
            if (orgName.equalsIgnoreCase(name)) {
                orgName = name;
                organizationId = xmlPathQuery.getMatch(idXPath, i);
                break;
            }
        }

        if (StringUtil.isBlank(organizationId)) {
            throw CrmFaultFactory.formatTagged("CoreException", "Unable to obtain an id for the organization \'{0}\'", new Object[]{orgName});
        }
        
        return organizationId;
    }
    
    /**
     * Any non-blank SPLA_MODE value selects the SPLA discovery path; only a blank or missing value
     * selects the AD path.
     */
    private String getDiscoveryUrl(String realmName) throws ConnectorException
    {
        String url;
        if (!StringUtil.isBlank(connectionProperties.get(CrmConstants.SPLA_MODE))) 
        {
            url = getSplaUrl(realmName);
        } 
        else 
        {
            url = getAdUrl(realmName);
        }
        
        return url;
    }
    
    private String getSplaUrl(String realmName) 
    {
        // A trailing slash is added when missing, so the service path is never joined directly to
        // the last segment of the realm.
        if (!realmName.endsWith("/")) 
        {
            realmName += "/";
        }
        return realmName + "mscrmservices/2007/SPLA/CrmDiscoveryService.asmx";
    }
    
    private String getAdUrl(String realmName) 
    {
        if (!realmName.endsWith("/")) 
        {
            realmName += "/";
        }
        return realmName + "mscrmservices/2007/AD/CrmDiscoveryService.asmx";
    }
    
    /**
     * Text gathered under the current path is handled before the base class pops the ended
     * element. Only the first error message is kept.
     */
    @Override
    public void processEnd(String arg0, String arg1, String arg2, boolean arg3) 
    {
        try
        { 	
            handleValueElement(pathBuffer.toString(), currentElementName, textBuffer.toString());
            super.processEnd(arg0, arg1, arg2, arg3);
        }
        catch(Exception ex)
        {
        	if (StringUtil.isBlank(errorMessage))
    			errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[]{StringUtil.describeException(ex)});
        }                    
    }
    
    /**
     * Unlike processEnd, the base class runs first, so pathBuffer and currentElementName already
     * include the element that just started; failures are recorded in errorMessage in the same
     * way.
     */
    @Override
    public void processStart(String arg0, String arg1, String arg2, boolean arg3) 
    {
        try
        { 	
        	super.processStart(arg0, arg1, arg2, arg3);
            handleNameElement(pathBuffer.toString(), currentElementName);
        }
        catch(Exception ex)
        {
        	if (StringUtil.isBlank(errorMessage))
    			errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[]{StringUtil.describeException(ex)});
        }
    }
    
    /**
     * If the preceding property had no Name attribute, the value is added under the empty name.
     */
    protected void handleValueElement(String path, String element, String val) throws ConnectorException 
    {
        if (path.toLowerCase().equals(PROPERTY_VALUE_PATH)) 
        {
            output.addOutput(organizationName, val);
        }
    }
    
    protected void handleNameElement(String path, String element) throws ConnectorException 
    {
        if (path.toLowerCase().equals(PROPERTY_PATH)) 
        {
            // The name is reset first so that a property without a Name attribute does not reuse
            // the previous property's name.
            organizationName = "";
            int attribCount = xmlParser.getAttributeCount();
            if (attribCount > 0) {
                for (int i = 0; i < attribCount; i++) {
                    // The attribute name match is case-sensitive, and if several attributes match,
                    // the last one wins.
                    if (xmlParser.getAttributeName(i).equals("Name")) {
                        organizationName = xmlParser.getAttributeValue(i);
                    }
                }
            }
        }
    }
}
