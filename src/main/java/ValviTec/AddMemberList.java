/*
 * Adds one entity to a list through a single SOAP Execute carrying an AddMemberListRequest.
 * execute pulls the list and entity ids from the propertyname/propertyvalue pairs and rejects
 * either one when empty. sendRequest then fills the body template, escaping both ids, and posts it
 * after the header from buildHeader. processEnd passes each ended element's path to handleElement,
 * which pushes a success row on an ExecuteResponse and sets success false on the failure path;
 * responseSeen links those two cases.
 */
package ValviTec;

public class AddMemberList extends CrmSoapRequestBuilder implements ResponseHandler {

  /**
   * Request saved by execute for the parse callbacks to write outputs to.
   */
  private ConnectorRequest context;

  /**
   * Set once an ExecuteResponse element has ended, so a later failure path does not overwrite the
   * pushed success.
   */
  private boolean responseSeen = false;

  /**
   * Format template: %1$s takes the list id and %2$s the entity id. It closes soap:Envelope but
   * never opens it, so it only forms a whole envelope after buildHeader's output.
   */
  static private String soapBodyTemplate = 
      "\n" + 
      "  <soap:Body>\n" + 
      "      <Execute xmlns=\"http://schemas.microsoft.com/crm/2007/WebServices\">\n" + 
      "         <Request xsi:type=\"AddMemberListRequest\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" + 
      "            <ListId>%1$s</ListId>\n" + 
      "            <EntityId>%2$s</EntityId>\n" + 
      "         </Request>\n" + 
      "      </Execute>\n" + 
      "   </soap:Body>\n" + 
      "</soap:Envelope>";

  public String describe() {
    StringBuffer info = new StringBuffer();

    info.append("<rsb:info                    desc='Add memberlist in list.'>");
    info.append(connectionInputDefs);
    info.append("<input name='listid'         desc='listid' />");
    info.append("<input name='entityid'       desc='entityid' />");
    info.append("<input name='timeout'           desc='Timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' />");
    info.append("<input name='proxy_server'      desc='IP Address or host name of the proxy server used for the request.' source='proxy_server' />" 
                 + "<input name='proxy_auto'        desc='Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' />" 
                 + "<input name='proxy_port'        desc='Port number of the proxy server.' source='proxy_port' />" 
                 + "<input name='proxy_user'        desc='User ID used to authenticate with the proxy server.' source='proxy_user' />" 
                 + "<input name='proxy_password'    desc='Password used to authenticate with the proxy server.' source='proxy_password' />" 
                 + "<input name='proxy_authscheme'  desc='The proxy server&apos;s authentication scheme.'  values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' />" 
                 + "<input name='proxy_authtoken'   desc='The proxy authentication token.' />" 
                 + "<input name='proxy_ssltype'     desc='The proxy server&apos;s SSL type.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>"); 
    info.append("<input name='firewall_server'   desc='IP Address or host name of the firewall.' source='firewall_host' />" 
                 + "<input name='firewall_port'     desc='Port number of the firewall.' source='firewall_port' />" 
                 + "<input name='firewall_user'     desc='User ID used to authenticate with the firewall.' source='firewall_user' />" 
                 + "<input name='firewall_password' desc='Password used to authenticate with the firewall.' source='firewall_password' />" 
                 + "<input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>"); 
    info.append("<input name='logfile'           desc='The connector will log the exchange/transferred data to this file.'/>");

    info.append("");
    
    info.append("</rsb:info>");
    return info.toString();
  }

  public void execute(ConnectorRequest context) throws ConnectorException {
    this.context = context;

    initAuthentication(context);
    
    String listId = ""; 
    String  entityId= "";
    
    // Names are compared lower-cased, so ListId_Id and LISTID_ID both match. On duplicates the
    // last pair wins, e.g. two listid_id entries a then b give b; values are read at the same
    // index as the matching name.
    int propertyNameCount = context.getCount("propertyname");
    for(int i = 0; i < propertyNameCount; i++)
    {
        if(context.getValue("propertyname",i).toLowerCase().equals("listid_id"))
        {
          listId = context.getValue("propertyvalue",i);
        }
        else if(context.getValue("propertyname",i).toLowerCase().equals("entityid_id"))
        {
          entityId = context.getValue("propertyvalue",i);
        }  
    }
    // Both ids must be present before any request is sent.
    if (StringUtil.isNullOrEmpty(listId)) throw CrmFaultFactory.formatTagged("AddMemberListException", "The ListId_Id is null or empty", new Object[0]);
    if (StringUtil.isNullOrEmpty(entityId)) throw CrmFaultFactory.formatTagged("AddMemberListExceptionn", "The EntityId is null or empty.", new Object[0]);
  
    // call the AddMemberList operation
    this.sendRequest(context, listId,  entityId);
  }

  protected void sendRequest(ConnectorRequest context, String  listId, String entityId) throws ConnectorException {
    // The endpoint comes from the auth realm and the Execute operation.
    String soapUrl = endpointUrl(authRealm, "Execute");

    // Add parameters to SOAP request.
    String soapEnvelopeBody = String.format(soapBodyTemplate, 
        escapeXml(listId),
        escapeXml(entityId));

    // Get the SOAP response.
    String soapResponse = postEnvelope(connectionProperties, null, soapUrl, buildHeader(context.getAttribute(CrmConstants.HEADER_INPUT)) + soapEnvelopeBody);
    // Outputs are set later by processEnd and handleElement while this response is parsed.
    initXmlParser(soapResponse);
  }

  /**
   * Escapes the five XML special characters so an id cannot change the request markup, e.g. "a<b"
   * becomes "a&lt;b". A null becomes an empty string.
   */
  private static String escapeXml(String text) {
    if (text == null) return "";
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  @Override
  public void processEnd(String xml, String nsUri, String element, boolean hasChildElements) {
    try {
      // Path, element name and text are read before the superclass handles the end.
      String eName = pathBuffer.toString();
      String xmlFine = currentElementName;
      String value = textBuffer.toString();

      handleElement(eName, xmlFine, value);
      super.processEnd(xml, nsUri, element, hasChildElements);
    } catch (Exception e) {
      // Parse exceptions stay inside the callback; only the first one is recorded.
      if (StringUtil.isNullOrEmpty(errorMessage)) {
        this.errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[] {StringUtil.describeException(e)});
      }
    }
  }

  protected void handleElement(String el, String xmlFine, String value) throws ConnectorException {
    // Paths are matched lower-cased against the full path from the envelope root.
    if (el.toLowerCase().equals("/envelope/body/executeresponse")) {
      responseSeen = true;
      context.setOutput("success", "true");
      context.pushOutput();
    } else if (el.toLowerCase().equals(CrmConstants.FAILURE_PATH)) {
      // success false is set without pushOutput, and only if no ExecuteResponse came first.
      if (!responseSeen) {
        context.setOutput("success", "false");
      }
    }
  }
}
