/*
 * Builds a CRM 4.0 Execute SOAP body from either a caller-supplied body or a request name plus
 * parameters, then posts it with a generated header and turns the reply into outputs. Without an
 * entity path, the whole reply is pushed once as responsesoap. With an entity path, the reply goes
 * to initXmlParser, and the overridden processStart and processEnd callbacks compare each element
 * path with that entity path, so each matching element becomes one output row. execute() must set
 * the request and entityPath fields before the post, because the callbacks read them, and the
 * capturing flag carries state from startCapture to finishCapture.
 */
package ValviTec;

public class CrmExecute extends CrmSoapRequestBuilder implements ResponseHandler {

  /**
   * Kept so that the parser callbacks, which get no request argument, can set and push outputs.
   */
  private ConnectorRequest request;
  /**
   * Set from the start to the end of an element whose path equals entityPath; finishCapture
   * records values only while it is set.
   */
  private boolean capturing = false;
  /**
   * Empty until execute() replaces it with the entitypath input, before the request is sent.
   */
  private String entityPath = "";

  /**
   * Assembles the connector's metadata from the shared connectionInputDefs, the Execute-specific
   * inputs, the proxy and firewall settings and a wildcard output.
   */
  public String describe() {
    StringBuffer s = new StringBuffer();

    s.append("<rsb:info                      desc='Calls the Execute method on CRM Dynamics, building the request soap based on user inputs.'>");

    s.append(connectionInputDefs);
    s.append("<input name='entitypath'       desc='A path to individual entities in the response. For example, using RetrieveMultiple in CRM 4.0 API, the xpath would be: " + 
         "/Envelope/Body/RetrieveMultipleResponse/RetrieveMultipleResult/BusinessEntities/BusinessEntity.' />");

    s.append("<input name='crmsdk'           desc='The version of crm sdk your SOAP request has been created for.' default='CRM 4.0' values='CRM 4.0, CRM 2011'/> ");    
    s.append("<input name='soapbody'         desc='The body of the soap message.' />");
    s.append("<input name='requestname'      desc='The name of the request. For example, AssociateRequest.' />");
    s.append("<input name='paramname#'       desc='The name of an input parameter.' />");

    s.append("<input name='paramtype#'       desc='A type of the input parameter.' values='" 
      + "BigInt,Boolean,CalendarRules,DateTime,Decimal,Double,"
      + "EntityName,Integer,Lookup,Owner,Customer,ManagedProperty,Memo,Money,PartyList,Picklist,"
      + "State,Status,String,Uniqueidentifier,Virtual,Rawxml,Relationship' />");

    s.append("<input name='paramvalue#'      desc='The value of the parameter.' />");
    s.append("<input name='paramlogicalname#'  desc='The logical name for the entity. This is required for entity reference types such as Lookup. "
      + "For instance: account, contact, lead.' />");

    s.append("<input name='timeout'           desc='Timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' />");

    s.append("<input name='proxy_server'      desc='IP Address or host name of the proxy server used for the request.' source='proxy_server' />");
    s.append("<input name='proxy_auto'        desc='Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' />");
    s.append("<input name='proxy_port'        desc='Port number of the proxy server.' source='proxy_port' />");
    s.append("<input name='proxy_user'        desc='User ID used to authenticate with the proxy server.' source='proxy_user' />");
    s.append("<input name='proxy_password'    desc='Password used to authenticate with the proxy server.' source='proxy_password' />");
    s.append("<input name='proxy_authscheme'  desc='The proxy server&apos;s authentication scheme.'  values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' />");
    s.append("<input name='proxy_authtoken'   desc='The proxy authentication token.' />");
    s.append("<input name='proxy_ssltype'     desc='The proxy server&apos;s SSL type.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>");

    s.append("<input name='firewall_server'   desc='IP Address or host name of the firewall.' source='firewall_host' />");
    s.append("<input name='firewall_port'     desc='Port number of the firewall.' source='firewall_port' />");
    s.append("<input name='firewall_user'     desc='User ID used to authenticate with the firewall.' source='firewall_user' />");
    s.append("<input name='firewall_password' desc='Password used to authenticate with the firewall.' source='firewall_password' />");
    s.append("<input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>");

    s.append("<input name='logfile'           desc='The connector will log the exchange/transferred data to this file.'/>");
    s.append("");    
    s.append("<output name='*'             desc='Output varies depending on the type of entity.' />");
    s.append("</rsb:info>");
    return s.toString();
  }  

  /**
   * Authentication is initialised and entityPath is stored before buildSoapRequest, because the
   * parse callbacks that run from it read entityPath and request.
   */
  public void execute(ConnectorRequest request) throws ConnectorException {
    this.request = request;
    initAuthentication(request);

    // Fail if a CRM 2011 template has been used with CRM 4.0
    if (request.getAttribute("crmsdk").equalsIgnoreCase("CRM 2011")) {
      // Any other crmsdk value passes, including the default CRM 4.0, because the comparison
      // ignores case and matches only CRM 2011.
      throw CrmFaultFactory.formatTagged("ExecuteRequestException",
        "Use CRM 4.0 requests for {0}. CRM 2011 requests are not compatible with {0} in this version.",
        new Object[] { request.getAttribute(CrmConstants.CONNECTOR_NAME) });
    }

    this.entityPath = request.getAttribute("entitypath");
    buildSoapRequest(request);
    // Runs after the post and any entity parsing have finished, with ExecuteRequestException as
    // the tag for any fault raised.
    throwIfError("ExecuteRequestException");
  }

  /**
   * Produces only the body and the envelope close; the text that is posted is buildHeader's result
   * followed by this body.
   */
  private void buildSoapRequest(ConnectorRequest request) throws ConnectorException {
    String soapPrefix = "";
    String namespace = "";
    String serviceUrl = authRealm + "/mscrmservices/2007/CrmService.asmx";
    String targetNamespace = "http://schemas.microsoft.com/crm/2007/WebServices";

    // Check whether the user wants to send custom soap body
    String custombody = request.getAttribute("soapbody");
    String requestName = request.getAttribute("requestname");
    // Indent prefix of two spaces per nesting level: it grows by two as each element opens and
    // shrinks by two as each one closes.
    String baseIntent = "  ";    
    String soapBody;

    // The custom body is inserted verbatim, with no escaping; neither branch opens soap:Envelope,
    // so that opening must come from the header string.
    if (!StringUtil.isNullOrEmpty(custombody)) {
      // Put tags around current body so it indents properly.
      soapBody = "\r\n" + baseIntent + "<soap:Body>\r\n" 
                  + custombody
                  + "\r\n" + baseIntent + "</soap:Body>\r\n"
               + "</soap:Envelope>";
    }
    else {
      // Custom body not provided. Construct body based on the request name.
      // Append 'Request' to the end of the name if it is not present.      
      if (StringUtil.isNullOrEmpty(requestName)) {
        // Raised only when both soapbody and requestname are null or empty.
        throw CrmFaultFactory.formatTagged("CoreException",
          "Either the SoapBody or RequestName must be specified.", new Object[0]);
      }
      else if (!requestName.endsWith("Request")) {
        // For example, Associate becomes AssociateRequest, while AssociateRequest is left as is;
        // the suffix check is case-sensitive.
        requestName += "Request";
      }      
      soapBody = "\r\n" + baseIntent + "<soap:Body>\r\n";
      baseIntent += "  ";
      soapBody += baseIntent + "<Execute xmlns=\"" + targetNamespace + "\">\r\n";
      baseIntent += "  ";
      // The request name is XML-escaped because it sits inside the xsi:type attribute.
      soapBody += baseIntent + "<Request xsi:type=\"" + StringUtil.escapeXml(requestName) + "\" "
        + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r\n";

      // buildParams receives the six-space indent that is in force inside Request.
      soapBody += buildParams(request, baseIntent);

      soapBody += baseIntent + "</Request>\r\n";

      // Each trim removes two spaces, going from 6 to 4, then 2, then 0, so </soap:Envelope>
      // starts at column zero.
      baseIntent = baseIntent.substring(0, baseIntent.length() - 2);
      soapBody += baseIntent + "</Execute>\r\n";

      baseIntent = baseIntent.substring(0, baseIntent.length() - 2);
      soapBody += baseIntent + "</soap:Body>\r\n";

      baseIntent = baseIntent.substring(0, baseIntent.length() - 2);
      soapBody += baseIntent + "</soap:Envelope>\r\n";
    }
    
    String soapAction = "";
    
    // The header built from the HEADER_INPUT attribute is prepended to the body, and the reply
    // comes back as one string.
    String responseSoap = postEnvelope(connectionProperties, null, serviceUrl, buildHeader(request.getAttribute(CrmConstants.HEADER_INPUT)) + soapBody);

    // Parse individual entities out of the response if an entity path is provided.
    if (!StringUtil.isNullOrEmpty(request.getAttribute("entitypath"))) {
      initXmlParser(responseSoap);
    }
    else {
      // With no entity path, the raw reply becomes a single output row under responsesoap.
      request.setOutput("responsesoap", responseSoap);

      //send the Response back to the calling connector
      request.pushOutput();
    }
  }

  /**
   * finishCapture reads pathBuffer and textBuffer before the base processEnd runs; any exception
   * is caught so that parsing continues.
   */
  @Override
  public void processEnd(String namespace, String prefix, String name, boolean noValue) {
    try {
      finishCapture(pathBuffer.toString(), currentElementName, textBuffer.toString());
      super.processEnd(namespace, prefix, name, noValue);
    } catch (Exception ex) {
      // Only the first failure is kept, so later errors leave errorMessage unchanged.
      if (StringUtil.isNullOrEmpty(errorMessage)) {
        errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[] { StringUtil.describeException(ex) });
      }
    }
  }

  /**
   * The order is the reverse of processEnd: the base processStart runs before startCapture reads
   * pathBuffer.
   */
  @Override
  public void processStart(String namespace, String prefix, String name, boolean noValue) {
    try {
      super.processStart(namespace, prefix, name, noValue);
      startCapture(pathBuffer.toString(), currentElementName);
    } catch (Exception ex) {
      if (StringUtil.isNullOrEmpty(errorMessage)) {
        errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[] { StringUtil.describeException(ex) });
      }
    }
  }

  /**
   * While capturing, each non-empty descendant value is output under its path relative to
   * entityPath, with slashes turned into underscores and a trailing #; for example, entityPath
   * /A/B and location /A/B/C/D give substring(5) = C/D, so the output is C_D#.
   */
  protected void finishCapture(String location, String prefix, String value) 
            throws ConnectorException {      
    if (capturing) {      
      // The length check leaves out the entity element itself, so its own text is never output.
      if (!StringUtil.isNullOrEmpty(value) && location.length() > entityPath.length()) {
        String i = location.substring(entityPath.length() + 1).replace("/", "_");
        request.setOutput(i + "#", value);
      }

      // The comparison ignores case, so the entity element closes on the same match that started
      // it in startCapture.
      if (location.toLowerCase().equals(entityPath.toLowerCase())) {
        //One business entity has been captured. Fire it.
        request.pushOutput();
        // Clearing the flag means later elements are ignored until startCapture sees the path
        // again.
        capturing = false;
      }
    }    
  }  

  /**
   * Only sets capturing when the paths match, ignoring case; clearing the flag is left to
   * finishCapture.
   */
  protected void startCapture(String location, String prefix) throws ConnectorException {      
    if (entityPath.toLowerCase().equals(location.toLowerCase())) {
      // We have started to capture a new business entity.
      capturing = true;
    }
  }
}
