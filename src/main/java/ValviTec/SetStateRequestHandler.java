/*
 * Sets a record's state and status through a SOAP Execute request and reports the result as
 * outputs. execute reads and checks the entityset, statuscode and statecode inputs. sendRequest
 * then checks the id, builds the body with buildRequestXml and sends it. The parsed reply reaches
 * handleEndElement through processEnd. The request stored by execute is shared with those parse
 * callbacks, so execute must run before any response is parsed.
 */
package ValviTec;

/**
 * Sets the state and status of an entity in Microsoft Dynamics CRM through a SOAP Execute request.
 */
public class SetStateRequestHandler extends SoapRequestBuilder implements ResponseHandler {
    /**
     * Set by execute and read by handleEndElement during parsing; it is null until execute runs.
     */
    private ConnectorRequest context;
    /**
     * Once the ExecuteResponse element has closed, a later fault element no longer marks the call
     * as failed.
     */
    private boolean responseSeen = false;
    /**
     * Not assigned after its initializer in this class, so execute passes an empty string on to
     * sendRequest.
     */
    private String entityName = "";
    private String entitySet = "";
    
    // The template for setting the state code of an entity.
    private static String setStateTemplate = 
    	"\n<soap:Body>" + 
		"\n  <Execute xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\">" + 
		"\n    <request xmlns:a=\"http://schemas.microsoft.com/xrm/2011/Contracts\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" +
		"\n      <a:Parameters xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\">" +
		"\n        <a:KeyValuePairOfstringanyType>" + 
		"\n          <c:key>EntityMoniker</c:key>" + 
		"\n          <c:value i:type=\"a:EntityReference\">" + 
		"\n            <a:Id>%2$s</a:Id>" + 
		"\n            <a:LogicalName>%1$s</a:LogicalName>" + 
		"\n            <a:Name i:nil=\"true\" />" + 
		"\n          </c:value>" + 
		"\n        </a:KeyValuePairOfstringanyType>" + 
		"\n        <a:KeyValuePairOfstringanyType>" + 
		"\n          <c:key>State</c:key>" + 
		"\n          <c:value i:type=\"a:OptionSetValue\">" + 
		"\n            <a:Value>%3$s</a:Value>" + 
		"\n          </c:value>" + 
		"\n        </a:KeyValuePairOfstringanyType>" + 
		"\n        <a:KeyValuePairOfstringanyType>" + 
		"\n          <c:key>Status</c:key>" + 
		"\n          <c:value i:type=\"a:OptionSetValue\">" + 
		"\n            <a:Value>%4$s</a:Value>" + 
		"\n          </c:value>" + 
		"\n        </a:KeyValuePairOfstringanyType>" + 
		"\n      </a:Parameters>" + 
		"\n      <a:RequestId i:nil=\"true\" />" + 
		"\n      <a:RequestName>SetState</a:RequestName>" + 
		"\n    </request>" + 
		"\n  </Execute>" + 
		"\n</soap:Body>" +
		"\n</soap:Envelope>";
	
	// The template to execute an action.
    private static String executeTemplate = 
    	"\n<soap:Body>" + 
		"\n  <Execute xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\">" + 
		"\n    <request xmlns:a=\"http://schemas.microsoft.com/xrm/2011/Contracts\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" + 
		"\n      <a:Parameters xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\">" + 
		"\n        <a:KeyValuePairOfstringanyType>" + 
		"\n          <c:key>%1$s</c:key>" + 
		"\n          <c:value i:type=\"a:Entity\">" + 
		"\n            <a:Attributes>" + 
		"\n              <a:KeyValuePairOfstringanyType>" + 
		"\n                <c:key>%2$s</c:key>" + 
		"\n                <c:value i:type=\"a:EntityReference\">" + 
		"\n                  <a:Id>%3$s</a:Id>" + 
		"\n                  <a:LogicalName>%4$s</a:LogicalName>" + 
		"\n                  <a:Name i:nil=\"true\" />" +
		"\n                </c:value>" + 
		"\n              </a:KeyValuePairOfstringanyType>" + 
		"\n              <a:KeyValuePairOfstringanyType>" + 
		"\n                <c:key>subject</c:key>" + 
		"\n                <c:value i:type=\"d:string\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\">%5$s</c:value>" + 
		"\n              </a:KeyValuePairOfstringanyType>" + 
		"\n            </a:Attributes>" + 
		"\n            <a:EntityState i:nil=\"true\" />" + 
		"\n            <a:FormattedValues />" + 
		"\n            <a:Id>00000000-0000-0000-0000-000000000000</a:Id>" + 
		"\n            <a:LogicalName>%6$s</a:LogicalName>" + 
		"\n            <a:RelatedEntities />" + 
		"\n          </c:value>" + 
		"\n        </a:KeyValuePairOfstringanyType>" + 
		"\n        <a:KeyValuePairOfstringanyType>" + 
		"\n          <c:key>Status</c:key>" + 
		"\n          <c:value i:type=\"a:OptionSetValue\">" + 
		"\n            <a:Value>%7$s</a:Value>" + 
		"\n          </c:value>" + 
		"\n        </a:KeyValuePairOfstringanyType>" + 
		"\n      </a:Parameters>" + 
		"\n      <a:RequestId i:nil=\"true\" />" + 
		"\n      <a:RequestName>%8$s</a:RequestName>" + 
		"\n    </request>" + 
		"\n  </Execute>" + 
		"\n</soap:Body>" +
		"\n</soap:Envelope>";
    
    /**
     * Pre-fills the generic Execute template and puts placeholders back in four slots. The record
     * id goes in %3$s, the subject in %5$s, the status code in %7$s and the request name in %8$s.
     * A later format therefore takes these four values in that order.
     */
    private static String closeOpportunityTemplate = String.format(executeTemplate, "OpportunityClose", "opportunityid", "%1$s", "opportunity", "%2$s", "opportunityclose", "%3$s", "%4$s");
    /**
     * Same pattern, but the request name is fixed as CloseIncident, so only id, subject and status
     * code remain to fill.
     */
    private static String resolveIncidentTemplate = String.format(executeTemplate, "IncidentResolution", "incidentid", "%1$s", "incident", "%2$s", "incidentresolution", "%3$s", "CloseIncident");
    /**
     * The request name is fixed as CloseQuote; the remaining placeholders are id, subject and
     * status code.
     */
    private static String closeQuoteTemplate = String.format(executeTemplate, "QuoteClose", "quoteid", "%1$s", "quote", "%2$s", "quoteclose", "%3$s", "CloseQuote");

    /**
     * Returns the operation's input and output definitions as one markup string, with
     * connectionInputDefs supplying the shared connection inputs ahead of this operation's own.
     */
    public String describe() {
        StringBuffer cmdDef = new StringBuffer();

        cmdDef.append("<rsb:info                    desc='State entity' statue and state.'>");
        cmdDef.append(connectionInputDefs);
        cmdDef.append("<input name='id'             desc='The guid of the item that is being set statue and state' required='true' />");
        cmdDef.append("<input name='entityset'      desc='The entity set to add to.' required='true' />");
        cmdDef.append("<input name='statuscode'     desc='statuecode' required='true'/>");
        cmdDef.append("<input name='statecode'      desc='statecode'  required='true'/>");

        // common crm connector properties
        cmdDef.append("<input name='timeout'           desc='Timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' />");
        cmdDef.append("<input name='proxy_server'      desc='IP Address or host name of the proxy server used for the request.' source='proxy_server' /><input name='proxy_auto'        desc='Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' /><input name='proxy_port'        desc='Port number of the proxy server.' source='proxy_port' /><input name='proxy_user'        desc='User ID used to authenticate with the proxy server.' source='proxy_user' /><input name='proxy_password'    desc='Password used to authenticate with the proxy server.' source='proxy_password' /><input name='proxy_authscheme'  desc='The proxy server&apos;s authentication scheme.'  values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' /><input name='proxy_authtoken'   desc='The proxy authentication token.' /><input name='proxy_ssltype'     desc='The proxy server&apos;s SSL type.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>");
        cmdDef.append("<input name='firewall_server'   desc='IP Address or host name of the firewall.' source='firewall_host' /><input name='firewall_port'     desc='Port number of the firewall.' source='firewall_port' /><input name='firewall_user'     desc='User ID used to authenticate with the firewall.' source='firewall_user' /><input name='firewall_password' desc='Password used to authenticate with the firewall.' source='firewall_password' /><input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>");
        cmdDef.append("<input name='logfile'           desc='The connector will log the exchange/transferred data to this file.'/>");
        cmdDef.append("");
        cmdDef.append("<output name='id'            desc='Id of the entity.' />");
        cmdDef.append("</rsb:info>");

        return (cmdDef.toString());
    }


    /**
     * Stores the request and sets up authentication first, then validates the inputs. A missing or
     * empty entityset, statuscode or statecode throws a tagged SetStateException before anything
     * is sent.
     */
    public void execute(ConnectorRequest request) throws ConnectorException {
    	this.context = request;
    	initAuthentication(request);

        // get properties and validate them.        
    	entitySet = request.getAttribute(CrmConstants.ENTITY_SET);
        if (StringUtil.isNullOrEmpty(entitySet)) {
        	throw CrmFaultFactory.formatTagged("SetStateException",  "The EntitySet attribute is null or empty", new Object[0]);
        }

    	String statusCode = request.getAttribute(CrmConstants.STATUS_CODE);
        if (StringUtil.isNullOrEmpty(statusCode)) {
        	throw CrmFaultFactory.formatTagged("SetStateException", "The StateCode is null or empty.", new Object[0]);
        }

    	String stateCode = request.getAttribute(CrmConstants.STATE_CODE);
        if (StringUtil.isNullOrEmpty(stateCode)) {
        	throw CrmFaultFactory.formatTagged("SetStateException", "The StateCode is null or empty.", new Object[0]);
        }
        
        // The optional subject input becomes empty when absent. It fills the subject field of the
        // close and resolve bodies; the plain SetState body has no place for it.
        String status = StringUtil.orEmpty(request.getAttribute(CrmConstants.SUBJECT), "");      
        sendRequest(request, entityName, entitySet, statusCode, stateCode, status);
    }

    /**
     * Builds the service URL from authRealm and sends the body. The reply is handed to the XML
     * parser, whose end-element events then reach processEnd.
     */
    protected void sendRequest(ConnectorRequest request, String entityName, String entitySet, String statusCode, String stateCode, String status) throws ConnectorException {
        String id = request.getAttribute(CrmConstants.ID);
        // An empty id throws a CoreException-tagged fault before any body is built.
        if (StringUtil.isNullOrEmpty(id)) {
            throw CrmFaultFactory.formatTagged("CoreException", "The Id attribute is null or empty", new Object[0]);
        }

        // prepare the URL and the request envelope
        String URL = buildServiceUrl(authRealm);
        String requestEnvelope = buildRequestXml(entityName, entitySet, id, stateCode, statusCode, status);

        // send the request and parse the response
        if (useSoapAction) {
            initXmlParser(executeRequest(connectionProperties, URL, buildSoapAction("Execute", false), requestEnvelope));
        } else {
            // Each template starts at soap:Body and ends by closing soap:Envelope, so the opening
            // from buildSoapEnvelope, including any header input, is prepended here.
            initXmlParser(postEnvelope(connectionProperties, null, URL, buildSoapEnvelope(request.getAttribute(CrmConstants.HEADER_INPUT), "Execute", URL, false)+ requestEnvelope));
        }
    }

    /**
     * Escapes every value, then picks the body. Opportunity with state 1 or 2 becomes
     * WinOpportunity or LoseOpportunity, incident with state 1 becomes CloseIncident, and quote
     * with state 3 becomes CloseQuote. Every other pair falls through to SetState; for example,
     * quote with state 2 gets SetState.
     */
    private String buildRequestXml(String entityName, String entitySet, String id, String stateCode, String statusCode, String status) throws ConnectorException{
    	// values are inserted into XML markup
    	id = escapeXml(id);
    	status = escapeXml(status);
    	statusCode = escapeXml(statusCode);
    	stateCode = escapeXml(stateCode);
    	entitySet = escapeXml(entitySet);
    	// Matching is case-sensitive and happens after escaping. The three names contain no
    	// characters that escaping changes.
    	if (entitySet.equals("opportunity")){
    		if (stateCode.equals("1")){
    			return String.format(closeOpportunityTemplate, id, status, statusCode, "WinOpportunity");
    		} else if (stateCode.equals("2")) {
    			return String.format(closeOpportunityTemplate, id, status, statusCode, "LoseOpportunity");
    		}
    	} else if (entitySet.equals("incident")){
    		if (stateCode.equals("1")) {
    			return String.format(resolveIncidentTemplate, id, status, statusCode);
    		}
    	} else if (entitySet.equals("quote")){
    		if (stateCode.equals("3")){
    			return String.format(closeQuoteTemplate, id, status, statusCode);
    		}
    	}
		// setStateTemplate takes logical name, id, state code and status code as %1$s to %4$s,
		// hence this argument order.
		return String.format(setStateTemplate, entitySet, id, stateCode, statusCode);
    }    

    /**
     * Returns null for null, though every value from buildRequestXml has already been checked
     * non-empty or defaulted. For example, a<b&c becomes a&lt;b&amp;c.
     */
    private static String escapeXml(String value) {
    	if (value == null) {
    		return null;
    	}
    	// The ampersand is replaced first, so "<" becomes "&lt;" and not "&amp;lt;".
    	return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
    
    /**
     * Any exception from handling or from the base class is caught. It is stored as errorMessage
     * only when no message is set yet, so the first error is kept.
     */
    @Override
    public void processEnd(String username, String method, String uri, boolean wantReply) {
        try {
            // handle the closed element before the base class does
            handleEndElement(pathBuffer.toString(), currentElementName, textBuffer.toString());
            super.processEnd(username, method, uri, wantReply);
        } catch (Exception ex) {
        	if (StringUtil.isNullOrEmpty(errorMessage)) {
        		errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[] { StringUtil.describeException(ex) });
        	}
        }
    }

	/**
	 * Lower-cases the path so the match ignores case. The ExecuteResponse end echoes the input id,
	 * sets success to true and pushes an output row. A fault end only sets success to false, and
	 * only while no response has been seen.
	 */
	protected void handleEndElement(String path, String msg, String text) throws ConnectorException {
        path = path.toLowerCase();
        if (path.equals("/envelope/body/executeresponse")) {
            responseSeen = true;
            context.setOutput(CrmConstants.ID, context.getAttribute(CrmConstants.ID));
            context.setOutput("success", "true");
        	context.pushOutput();
        } else if (path.equals(CrmConstants.FAULT_PATH) && !responseSeen) {
            context.setOutput("success", "false");
        }
    }
}
