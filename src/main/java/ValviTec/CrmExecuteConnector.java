/*
 * Sends an Execute call to a CRM 2011 organization service and turns the SOAP reply into outputs.
 * execute rejects CRM 4.0 and keeps the request in a field. buildSoapRequest then either wraps a
 * caller-supplied soap body or assembles an Execute envelope from requestname and the parameter
 * inputs, and posts it. The whole reply is pushed as responsesoap, or it goes to the XML parser
 * when an entity path is set. During parsing, processStart and processEnd call startCapture and
 * captureValue, which share isCapturing and entityPath; each closing entity element pushes one
 * output row, and parse errors are kept in errorMessage.
 */
package ValviTec;

/*****************************************************************************
 * 
 * This is the Execute Action Connector for Dynamics CRM.
 *
 *****************************************************************************/

public class CrmExecuteConnector extends SoapRequestBuilder implements ResponseHandler
{
  
  /**
   * Request being executed; captureValue writes outputs to it while the reply is parsed, so
   * execute must set it before the parser runs.
   */
  private ConnectorRequest as;
  /**
   * True from the start of an element whose path equals entityPath until that element ends.
   */
  private boolean isCapturing = false;
  /**
   * Entity path from the entitypath input; empty until execute reads it, and always compared
   * ignoring case.
   */
  private String entityPath = "";



  /**
   * Gets the description of this action for the RSB.
   */
  public String describe() 
  {
    StringBuffer sb = new StringBuffer();

    // NLine holds connectionInputDefs, so those definitions are appended right after the
    // description closes the opening rsb:info tag, ahead of the inputs below.
    String NLine = connectionInputDefs;
    
    sb.append("<rsb:info");

    //Add the action description
    sb.append("                      desc='Calls the Execute method on CRM Dynamics" 
        + ", building the request soap based on user inputs.'>" + NLine);


    sb.append("<input name='entitypath'       "
        + "desc='A path to individual entities in the response. For example, using RetrieveMultiple in CRM 4.0 API, "
        + "the xpath would be: /Envelope/Body/RetrieveMultipleResponse/RetrieveMultipleResult/BusinessEntities/BusinessEntity.' />");

    sb.append("<input name='crmsdk'           "
        + "desc='The version of crm sdk your SOAP request has been created for.' default='CRM 2011' values='CRM 4.0, CRM 2011'/> ");
 
    sb.append("<input name='soapbody'         desc='The body of the soap message.' />");
    sb.append("<input name='requestname'      desc='The name of the request. For example, AssociateRequest.' />");
    sb.append("<input name='paramname#'       desc='The name of an input parameter.' />");
    sb.append("<input name='paramtype#'       desc='A type of the input parameter.' values='BigInt,Boolean,CalendarRules,DateTime,Decimal,Double,EntityName,Integer,Lookup,Owner,Customer,ManagedProperty,Memo,Money,PartyList,Picklist,State,Status,String,Uniqueidentifier,Virtual,Rawxml,Relationship' />");
    sb.append("<input name='paramvalue#'      desc='The value of the parameter.' />");
    sb.append("<input name='paramlogicalname#'  desc='The logical name for the entity. "
        + "This is required for entity reference types such as Lookup. For instance: account, contact, lead.' />");
    
    sb.append("<input name='timeout'           desc='Timeout, in seconds, for the operation to complete. "
        + "Zero (0) means no timeout.' default='60' />");

    sb.append("<input name='proxy_server'      desc='IP Address or host name of the proxy server used for the request.' source='proxy_server' /><input name='proxy_auto'        desc='Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' /><input name='proxy_port'        desc='Port number of the proxy server.' source='proxy_port' /><input name='proxy_user'        desc='User ID used to authenticate with the proxy server.' source='proxy_user' /><input name='proxy_password'    desc='Password used to authenticate with the proxy server.' source='proxy_password' /><input name='proxy_authscheme'  desc='The proxy server&apos;s authentication scheme.'  values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' /><input name='proxy_authtoken'   desc='The proxy authentication token.' /><input name='proxy_ssltype'     desc='The proxy server&apos;s SSL type.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>");
    sb.append("<input name='firewall_server'   desc='IP Address or host name of the firewall.' source='firewall_host' /><input name='firewall_port'     desc='Port number of the firewall.' source='firewall_port' /><input name='firewall_user'     desc='User ID used to authenticate with the firewall.' source='firewall_user' /><input name='firewall_password' desc='Password used to authenticate with the firewall.' source='firewall_password' /><input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>");

    sb.append("<input name='logfile'           desc='The connector will log the exchange/transferred data to this file.'/>"); 

    sb.append("");
    // Output names are a wildcard because captured field names come from the reply's element paths
    // (see captureValue).
    sb.append("<output name='*'             desc='Output varies depending on the type of entity.' />");    
    sb.append("</rsb:info>");


    return sb.toString();
  }


  /**
   * Executes this action.
   * 
   * @param source Details about what is to be done by this action.
   */
  public void execute(ConnectorRequest source) throws ConnectorException 
  {     
    as = source;

    // Set up the sources and connection.
    initAuthentication(source);

    String crmsdk = source.getAttribute("crmsdk");
    // Only CRM 4.0, in any letter case, is rejected; every other value goes on to the 2011 request
    // path.
    if(crmsdk.equalsIgnoreCase("CRM 4.0"))
    {
      // Both {0} placeholders are filled with the target name attribute.
      throw CrmFaultFactory.formatTagged("ExecuteRequestException", "Use CRM 2011 requests for {0}. CRM 4.0 requests are not compatible with {0} in this version.", 
          new Object[]{source.getAttribute(CrmConstants.TARGET_NAME)} );
    }
    
    // Build the Request SOAP
    entityPath = source.getAttribute("entitypath");
    // entityPath must be set before this call, because buildSoapRequest may start the parser whose
    // callbacks read it.
    buildSoapRequest(source);

    // Checked only after the reply has been handled, so messages stored by processStart and
    // processEnd during parsing are already in place.
    throwIfError("ExecuteRequestException");
  }

  /**
   * Build the SOAP for the Request.
   */
  private void buildSoapRequest(ConnectorRequest source) throws ConnectorException 
  {
    String SoapAction = "";
    String Soap = "";

    //Setup the url for CRM 2011. 
    String requestUrl = authRealm + "/XRMServices/2011/Organization.svc";
    String requestNamespace = "http://schemas.microsoft.com/xrm/2011/Contracts/Services";

    String soapBody = source.getAttribute("soapbody");

    // Get additional information from source.
    String tabSpace = "  ";

    String requestname = source.getAttribute("requestname");
    // A non-empty soapbody takes precedence over requestname, and the parameter inputs are then
    // not used.
    if(!StringUtil.isNullOrEmpty(soapBody))
    {
      //If user specifies the whole soap body, use it instead.
      Soap = "\r\n";
      // The opening Envelope is not part of this string; on the postEnvelope branch below it is
      // prepended from buildSoapEnvelope.
      Soap += tabSpace + "<soap:Body>" + "\r\n";
      Soap += soapBody + "\r\n";
      Soap += tabSpace + "</soap:Body>" + "\r\n";
      Soap += "</soap:Envelope>";
    }
    else if(StringUtil.isNullOrEmpty(requestname))
    {
      throw CrmFaultFactory.formatTagged("CoreException", 
          "Either the SoapBody or RequestName must be specified.", new Object[0]);
    }
    else
    {
      // Makes the name always end in Request: Associate becomes AssociateRequest, while
      // AssociateRequest stays as it is.
      if(!requestname.endsWith("Request"))
      {
        requestname += "Request";
      }
      
      //Add the header with soap namespace etc.
      Soap = "\r\n";
      Soap += tabSpace + "<soap:Body>" + "\r\n";
      Soap += tabSpace+ "  ";
      Soap += "<Execute xmlns=\"" + requestNamespace 
      + "\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" + "\r\n";
      Soap += tabSpace+ "  "+ "  ";
      // The xsi type of the request element is built by toTypeName from the full name, suffix
      // included.
      Soap += "<request i:type=\"b:" + StringUtil.toTypeName(requestname) + "\" " 
      + " xmlns:b=\"http://schemas.microsoft.com/xrm/2011/Contracts\">"+ "\r\n";
      // Parameters are written eight spaces deep (tabSpace plus three two-space steps), inside the
      // request element, under the element name Parameters.
      Soap += buildParameters(source, tabSpace + "  " + "  " + "  ", "Parameters");
      Soap += tabSpace + "  " + "  " + "  " + "<b:RequestId i:nil=\"true\" />"+ "\r\n";
      // Strips the suffix ensured above, so AssociateRequest yields Associate; since the suffix is
      // always present the substring end is never negative.
      Soap += tabSpace + "  " + "  " + "  " + "<b:RequestName>" 
      + requestname.substring(0, requestname.length() - "Request".length()) + "</b:RequestName>"+ "\r\n";
      Soap += tabSpace + "  " + "  ";
      Soap += "</request>"+ "\r\n";
      
      Soap += tabSpace + "  ";
      Soap += "</Execute>"+ "\r\n";
      Soap += tabSpace;
      Soap += "</soap:Body>" + "\r\n";
      // Unlike the soapbody branch, this one ends with a line break after the closing Envelope.
      Soap += "</soap:Envelope>" + "\r\n";
    }


    String soapResponse = "";

    // Send the SOAP request to the Dynamics server.
    if(useSoapAction)
    {
      soapResponse = executeRequest(connectionProperties, requestUrl, buildSoapAction("Execute",false), Soap);
    }
    else
    {
      soapResponse = postEnvelope(connectionProperties, null, requestUrl, buildSoapEnvelope(source.getAttribute(CrmConstants.HEADER_VALUE), "Execute", requestUrl, false) + Soap);
    }

    // Output the results or use the responsehandler
    if(!StringUtil.isNullOrEmpty(source.getAttribute("entitypath")))
    {
      initXmlParser(soapResponse); 
    }
    else
    {
      // Without an entity path, the whole reply is one output row under responsesoap.
      source.setOutput("responsesoap", soapResponse);
      source.pushOutput();
    }
  }


  /**
   * Element end callback: captures the element value before the base class handles the element.
   */
  @Override
  public void processEnd(String namespaceURI, String localName, String name, boolean appendXML)
  {
    try
    {
      // Capture runs first so it sees the path and text of the ending element before
      // super.processEnd handles the end.
      captureValue(pathBuffer.toString(), currentElementName, textBuffer.toString());
      super.processEnd(namespaceURI, localName, name, appendXML);
    }
    catch (Exception e)
    {
      // Keep only the first error.
      if(StringUtil.isNullOrEmpty(errorMessage))
      {
        // The exception does not stop the callback; only its message is stored for later checking.
        errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[]{StringUtil.describeException(e)});
      }
    }
  }

  /**
   * Element start callback: lets the base class handle the element, then checks whether capturing starts.
   */
  @Override
  public void processStart(String namespaceURI, String localName, String name, boolean appendXML)
  {
    try
    {
      super.processStart(namespaceURI, localName, name, appendXML);
      // Runs after super.processStart so pathBuffer already includes the element just opened and
      // can equal entityPath.
      startCapture(pathBuffer.toString(), currentElementName);
    }
    catch (Exception e)
    {
      // Keep only the first error.
      if(StringUtil.isNullOrEmpty(errorMessage))
      {
        errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[]{StringUtil.describeException(e)});
      }
    }
  }

  /**
   * Stores the values returned from the service in the Source.
   */
  protected void captureValue(String fullPath, String value, String xmlValue) throws ConnectorException
  {
    if( isCapturing )
    {
      // Records only non-empty text at paths longer than the entity path: the entity prefix and
      // its separator are cut off and slashes become underscores, so with entity /A/B the path
      // /A/B/C/D gives output C_D#.
      if (!StringUtil.isNullOrEmpty(xmlValue) && fullPath.length() > entityPath.length())
      {
        String xPath = fullPath.substring(entityPath.length() + 1).replace("/", "_");
        as.setOutput(xPath + "#", xmlValue);
      }

      // Closing the entity element itself pushes the collected fields as one row and stops
      // capturing until the next matching start.
      if( fullPath.toLowerCase().equals(entityPath.toLowerCase()) )
      {
        as.pushOutput();
        isCapturing = false;
      }
    }
  }

  /**
   * Determines whether the connector is currently capturing entity info.
   */
  protected void startCapture(String fullPath, String value) throws ConnectorException
  {
    // Same case-insensitive match as the end check in captureValue, so each start of an entity
    // element begins a new capture.
    if( entityPath.toLowerCase().equals(fullPath.toLowerCase()) )
    {
      isCapturing = true;
    }
  }
}
