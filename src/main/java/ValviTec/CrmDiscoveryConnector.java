package ValviTec;

/**
 * A connector that looks up a CRM organization by name through the Discovery service
 * and returns the attributes of its organization entity.
 */
public class CrmDiscoveryConnector extends SoapRequestBuilder implements ResponseHandler {
  /**
   * These paths are lowercase because handleElementValue and handleElementStart lowercase the
   * element path before comparing. A mixed-case path here would never match.
   */
  private static String executePropertyPath = "/envelope/body/executeresponse/response/businessentity/properties/property";
  private static String executeValuePath = executePropertyPath + "/value";
  private static String retrieveAttributePath = "/envelope/body/retrieveresponse/retrieveresult/attributes/keyvaluepairofstringanytype";
  private static String retrieveKeyPath = retrieveAttributePath + "/key";
  private static String retrieveValuePath = retrieveAttributePath + "/value";

  private String currentKey = "";

  // Output row
  private ConnectorRequest resultSet = null;

  /**
   * This text is appended to the envelope header from buildSoapEnvelope. It supplies the Body and
   * the closing Envelope tag, and must stay a valid continuation of that header.
   */
  private static String executeRequestBody = "\n" +
    "  <soap:Body>\n" +
    "      <dis:Execute xmlns:dis=\"http://schemas.microsoft.com/xrm/2011/Contracts/Discovery\">\n" +
    "         <dis:request xsi:type=\"dis:RetrieveOrganizationsRequest\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
    "            <dis:AccessType>Default</dis:AccessType>\n" +
    "            <dis:Release>Current</dis:Release>\n" +
    "         </dis:request>\n" +
    "      </dis:Execute>\n" +
    "   </soap:Body>\n" + 
    "</soap:Envelope>";

  /**
   * String.format fills %1$s with the entity name and %2$s with the id, inserted without escaping.
   * Any literal percent sign added to this template must be written as %%.
   */
  private static String retrieveRequestBody = "\n" +
    "   <soap:Body>\n" +
    "     <Retrieve xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\">\n" +
    "         <entityName>%1$s</entityName>\n" +
    "         <id>%2$s</id>\n" +
    "         <columnSet xmlns:con=\"http://schemas.microsoft.com/xrm/2011/Contracts\">\n" +
    "            <con:AllColumns>true</con:AllColumns>\n" +
    "         </columnSet>\n" +
    "      </Retrieve>\n" +
    "   </soap:Body>\n" + 
    "</soap:Envelope>";

  /**
   * Describe the connector.
   *
   * @return XML description of the connector.
   **/
  public String describe() {
    StringBuffer buf = new StringBuffer();
    buf.append("<rsb:info  desc='Returns information about a specific entity and its columns in MSCRM.'>");

    buf.append(connectionInputDefs);

    buf.append("<input name='organizationname'       />");
buf.append("<input name='timeout'           desc='Timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' />");
    buf.append("<input name='proxy_server'      desc='IP Address or host name of the proxy server used for the request.' source='proxy_server' />" +
      "<input name='proxy_auto'        desc='Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' />" +
      "<input name='proxy_port'        desc='Port number of the proxy server.' source='proxy_port' />" +
      "<input name='proxy_user'        desc='User ID used to authenticate with the proxy server.' source='proxy_user' />" +
      "<input name='proxy_password'    desc='Password used to authenticate with the proxy server.' source='proxy_password' />" +
      "<input name='proxy_authscheme'  desc='The proxy server&apos;s authentication scheme.'  values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' />" +
      "<input name='proxy_authtoken'   desc='The proxy authentication token.' />" +
      "<input name='proxy_ssltype'     desc='The proxy server&apos;s SSL type.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>");
    buf.append("<input name='firewall_server'   desc='IP Address or host name of the firewall.' source='firewall_host' />" +
      "<input name='firewall_port'     desc='Port number of the firewall.' source='firewall_port' />" +
      "<input name='firewall_user'     desc='User ID used to authenticate with the firewall.' source='firewall_user' />" +
      "<input name='firewall_password' desc='Password used to authenticate with the firewall.' source='firewall_password' />" +
      "<input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>");
    buf.append("<input name='logfile'           desc='The connector will log the exchange/transferred data to this file.'/>");

    buf.append("");

    buf.append(wildcardOutputDef);

    buf.append("</rsb:info>");

    return buf.toString();
  }
  
  /**
   * Process a request.
   * @param request The single request we are processing.
   * @throws ConnectorException Any errors.
   */
  public void execute(ConnectorRequest request) throws ConnectorException {
    // Stored first because handleElementValue writes every retrieved attribute into this request
    // while the response is parsed.
    this.resultSet = request;

    initAuthentication(request);
    parseResponse(request);
    // Reached only when the lookup and retrieve both succeed; any failure throws before the
    // request is completed.
    request.pushOutput();
  }
  
  /**
   * Perform a "Retrieve" operation on the target entity.
   * @param request The connector request.
   * @param entityType The <code>String</code> type (organization, etc).
   * @param entityId The <code>String</code> id ({xxxx-yyyy-zz}) for the entity.
   * @throws ConnectorException Any errors.
   */
  protected void retrieveEntity(ConnectorRequest request, String entityType, String entityId) throws ConnectorException {
    String serviceUrl = buildServiceUrl(authRealm);
    String contentBody = buildRetrieveRequest(entityType, entityId);

    // With token auth the Retrieve body is sent on its own. Otherwise it is posted after a SOAP
    // envelope header built from the request's header input.
    if (usesLiveIdAuth) { 
      initXmlParser(executeRequest(connectionProperties, serviceUrl, buildSoapAction("Retrieve", false), contentBody));
    } else {
      // Build the envelope and execute
      String reqBody = buildSoapEnvelope(request.getAttribute(CrmConstants.SOAP_HEADER), "Retrieve", serviceUrl, false);
      initXmlParser(postEnvelope(connectionProperties, null, serviceUrl, reqBody + contentBody));
    }
  }
  
  /**
   * Build the body of a "Retrieve" request.
   * @param entityType The <code>String</code> type (organization, etc).
   * @param entityId The <code>String</code> id ({xxxx-yyyy-zz}) for the entity.
   * @return The <code>String</code> request body.
   */
  private String buildRetrieveRequest(String entityType, String entityId) {
    return String.format(retrieveRequestBody, entityType, entityId); 
  }

  // ********************************************************
  // *** Methods for handling the response to the request ***
  // ********************************************************
  
  /**
  * Parse the response to a request.
  * @param request The connection request.
  * @throws ConnectorException Any errors.
  */
  private void parseResponse(ConnectorRequest request) throws ConnectorException {
    try {
      describeOrganization(request);
    } catch (Exception e) {
      // Every exception, including a ConnectorException from the lookup, is rethrown as a
      // DescribeOrgException carrying the original message.
      throw CrmFaultFactory.formatTagged("DescribeOrgException", "An error ocurred during response XML parsing: {0}", new Object[] {StringUtil.describeException(e)});
    }
  }
  
  /**
   * Find the organization id and retrieve the organization entity.
   * @param request The connector request.
   * @throws ConnectorException Any errors.
   */
  protected void describeOrganization(ConnectorRequest request) throws ConnectorException {
    String organizationGuid = findOrganizationId(request);

    retrieveEntity(request, "organization", organizationGuid);
  }
  
  /**
   * Find the organization id within the results of the discovery request corresponding
   * to the organization name provided.
   * @param request The connector request.
   * @return The <code>String</code> id (in format {xxxx-yyyy-zz}) of the organization.
   * @throws ConnectorException Any errors.
   */
  private String findOrganizationId(ConnectorRequest request) throws ConnectorException {
    String result = "";
    String org = UrlUtils.resolveOrganizationName(request.getAttribute(CrmConstants.URL), request.getAttribute(CrmConstants.ORGANIZATION_NAME));
    // Despite the method name, this returns the Discovery service URL.
    String serviceUrl = buildSecurityToken(authRealm);

    // Build the envelope and execute
    String reqBody = buildSoapEnvelope(request.getAttribute(CrmConstants.SOAP_HEADER), "Execute", serviceUrl, true);
    // reqBody is reused here and now holds the response XML, not the request.
    reqBody = postEnvelope(connectionProperties, null, serviceUrl, reqBody + executeRequestBody);

    final String orgXPath = "/Envelope/Body/ExecuteResponse/ExecuteResult/Details/OrganizationDetail/UniqueName";
    final String idXPath = "/Envelope/Body/ExecuteResponse/ExecuteResult/Details/OrganizationDetail/OrganizationId";

    XmlQuery reqQuery = new XmlQuery();
    reqQuery.addPath(orgXPath);
    reqQuery.addPath(idXPath);
    reqQuery.setXml(reqBody);
    
    // Find the list of orgs and check for one matching
    int orgCount = reqQuery.countMatches(orgXPath);
    // Index i pairs the i-th UniqueName with the i-th OrganizationId. This assumes every
    // OrganizationDetail carries both elements in the same order.
    for (int i = 0; i < orgCount; i++) {
      // Does the org match?
      String orgName = reqQuery.getMatch(orgXPath, i);
      // Names are compared case-insensitively, and the first match wins.
      if (org.equalsIgnoreCase(orgName)) {
        // Use the discovered org name
        org = orgName;

        // Get the GUID name
        result = reqQuery.getMatch(idXPath, i);

        // We found our guid
        break;
      }
    }
    
    // Ensure we found our guid
    if (StringUtil.isNullOrEmpty(result)) {
      throw CrmFaultFactory.formatTagged("CoreException", "Unable to obtain an id for the organization '{0}'", new Object[] {org});
    }

    return result;
  }
  
  /**
   * Determine the Discovery URL to use for the operation.
   * @param serviceUrl The <code>String</code> URL of the organization service.
   * @return The <code>String</code> Discovery URL.
   * @throws ConnectorException Any errors.
   */
  private String buildSecurityToken(String serviceUrl) throws ConnectorException {
    String liveId = connectionProperties.get(CrmConstants.AUTH_URL);
    boolean isDevelopment = (StringUtil.isNullOrEmpty(liveId) ? false : liveId.startsWith("https://login.live.com"));
    
    return buildDiscoveryUrl(serviceUrl, isDevelopment);
  }

  /**
   * Determine the Discovery URL for the provided service URL.
   * @param serviceUrl The <code>String</code> URL of the organization service.
   * @param isDevelopment Whether or not to use the development Discovery URL.
   * @return The <code>String</code> Discovery URL.
   */
  private String buildDiscoveryUrl(String serviceUrl, boolean isDevelopment) {
    if (serviceUrl.toLowerCase().indexOf("crm.dynamics.com") != -1) {
      if (isDevelopment) {
        return "https://dev.crm.dynamics.com/XRMServices/2011/Discovery.svc";
      } else {
        return "https://disco.crm.dynamics.com/XRMServices/2011/Discovery.svc";
      }
    } else if (serviceUrl.toLowerCase().indexOf("crm4.dynamics.com") != -1) {
      if (isDevelopment) {
        return "https://dev.crm4.dynamics.com/XRMServices/2011/Discovery.svc";
      } else {
        return "https://disco.crm4.dynamics.com/XRMServices/2011/Discovery.svc";
      }
    } else if (serviceUrl.toLowerCase().indexOf("crm5.dynamics.com") != -1) {
      if (isDevelopment) {
        return "https://dev.crm5.dynamics.com/XRMServices/2011/Discovery.svc";
      } else {
        return "https://disco.crm5.dynamics.com/XRMServices/2011/Discovery.svc";
      }
    } else {
      return serviceUrl + "/XRMServices/2011/Discovery.svc";
    }
  }

  // *****************************
  // *** XML Processing Methods ***
  // *****************************

  /**
   * Process an XML element end: the element's text is handled before the base handler pops it.
   * @param pathUri The <code>String</code> namespace URI.
   * @param localName The <code>String</code> local name.
   * @param rawName The <code>String</code> qualified name.
   * @param isEmpty The element flag passed on to the base handler.
   **/
  @Override
  public void processEnd(String pathUri, String localName, String rawName, boolean isEmpty) {
    try {
      // This runs before the base handler updates its path and text buffers, so it sees the path
      // and text accumulated before this element begins.
      handleElementValue(pathBuffer.toString(), currentElementName, textBuffer.toString());

      super.processEnd(pathUri, localName, rawName, isEmpty);
    } catch (Exception e) {
      // Only the first parse error is kept, and exceptions are not rethrown, so parsing continues
      // after a failure.
      if (StringUtil.isNullOrEmpty(errorMessage)) {
        errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[] {StringUtil.describeException(e)});
      }
    }
  }

  /**
   * Process an XML element start: the key is reset as an attribute pair starts.
   * @param nameSpaceURI The <code>String</code> namespace URI.
   * @param localName The <code>String</code> local name.
   * @param qualifiedName The <code>String</code> qualified name.
   * @param isEmpty The element flag passed on to the base handler.
   **/
  @Override
  public void processStart(String nameSpaceURI, String localName, String qualifiedName, boolean isEmpty) {
    try {
      super.processStart(nameSpaceURI, localName, qualifiedName, isEmpty);
      // This runs after the base handler pushes the element, so the path names the element being
      // started.
      handleElementStart(pathBuffer.toString(), currentElementName);
    } catch (Exception e) {
      if (StringUtil.isNullOrEmpty(errorMessage)) {
        errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[] {StringUtil.describeException(e)});
      }
    }
  }

  /**
   * Store the key of a retrieved attribute, or add its value to the result set.
   * @param fullPath The <code>String</code> path of the current element.
   * @param localName The <code>String</code> local name.
   * @param elementValue The <code>String</code> data for the element.
   **/
  protected void handleElementValue(String fullPath, String localName, String elementValue) throws ConnectorException {
    String lowerPath = fullPath.toLowerCase();
    // A value is stored under the most recent key. A value that arrives with no key is added under
    // the empty key.
    if (lowerPath.equals(retrieveKeyPath)) {
      currentKey = elementValue;
    } else if (lowerPath.equals(retrieveValuePath)) {
      resultSet.addOutput(currentKey, elementValue);
    }
  }
  
  /**
   * Reset the current key when the path is that of an attribute key/value pair.
   * @param fullPath The <code>String</code> path of the current element.
   * @param localName The <code>String</code> local name.
  **/
  protected void handleElementStart(String fullPath, String localName) throws ConnectorException {
    String lowerPath = fullPath.toLowerCase();
    // Clearing the key at each pair keeps a pair that lacks a key from reusing the previous pair's
    // key.
    if (lowerPath.equals(retrieveAttributePath)) {
      currentKey = "";
    }
  }
}
