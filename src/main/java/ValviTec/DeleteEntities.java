/*
 * Deletes a run of entities in one batch. sendDeleteRequest builds one delete fragment per entity
 * id, wraps the fragments in an Execute-multiple body, posts it and passes the reply text to
 * initXmlParser. execute must run first, because it stores the request and sets up authentication
 * before sending. While the reply is parsed, processStart and processEnd call trackElement and
 * processElement. These share the inExecuteMultipleItem, inFault and responseSeen flags, and they
 * write one success row per response item, plus any fault details, back through the stored
 * request.
 */
package ValviTec;

public class DeleteEntities extends SoapRequestBuilder implements ResponseHandler 
{
    /**
     * Kept so the parser callbacks, which get no request argument, can write outputs; execute sets
     * it before any reply is parsed.
     */
    private ConnectorRequest request;
    /**
     * True once the current response item has shown a Response element with content; reset when
     * that item closes.
     */
    private boolean responseSeen = false;
    /**
     * Set when an ExecuteMultipleResponseItem opens and cleared when it closes.
     */
    private boolean inExecuteMultipleItem = false;
    /**
     * Set when any Fault opens; only a Fault that closes inside a response item clears it again.
     */
    private boolean inFault = false;
     
    /**
     * StringUtil.format puts the logical name in {0} and the id in {1}; both pass through
     * escapeXml first, so markup characters in them become entities.
     */
    private static String deleteRequestTemplate =
        "\n  <c:OrganizationRequest i:type=\"a:DeleteRequest\">"
            + "\n    <a:Parameters>"
            + "\n      <a:KeyValuePairOfstringanyType>"
            + "\n        <b:key>Target</b:key>"
            + "\n        <b:value i:type=\"a:EntityReference\">"
            + "\n          <a:Id>{1}</a:Id>"
            + "\n          <a:LogicalName>{0}</a:LogicalName>"
            + "\n          <a:RelatedEntities xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\"/>"
            + "\n        </b:value>"
            + "\n      </a:KeyValuePairOfstringanyType>"
            + "\n    </a:Parameters>"
            + "\n    <a:RequestId i:nil=\"true\" />"
            + "\n    <a:RequestName>Delete</a:RequestName>"
            + "\n  </c:OrganizationRequest>";
    
	public DeleteEntities() 
	{
		super();
	}

    /**
     * Returns the metadata block listing this operation's inputs, starting with the inherited
     * connection inputs, and its success and id outputs.
     */
    public String describe()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<rsb:info                         desc='Update given entities.'>");

        sb.append(connectionInputDefs);

        sb.append("<input name='entityset'          desc='The entity set to update, the attribute value must match to requestname,' required='true' />");
        sb.append("<input name='entityid:*'         desc='The entity id to update, the attribute value must match to requestname,' required='true' />");
        sb.append("<input name='entitycount'        desc='The number of entity id to delete' required='true' />");
        sb.append("<input name='entitystartIndex'   desc='The start index of entity to delete' required='true' />");
        sb.append("<input name='timeout'           desc='Timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' />");
        sb.append("<input name='proxy_server'      desc='IP Address or host name of the proxy server used for the request.' source='proxy_server' /><input name='proxy_auto'        desc='Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' /><input name='proxy_port'        desc='Port number of the proxy server.' source='proxy_port' /><input name='proxy_user'        desc='User ID used to authenticate with the proxy server.' source='proxy_user' /><input name='proxy_password'    desc='Password used to authenticate with the proxy server.' source='proxy_password' /><input name='proxy_authscheme'  desc='The proxy server&apos;s authentication scheme.'  values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' /><input name='proxy_authtoken'   desc='The proxy authentication token.' /><input name='proxy_ssltype'     desc='The proxy server&apos;s SSL type.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>");
        sb.append("<input name='firewall_server'   desc='IP Address or host name of the firewall.' source='firewall_host' /><input name='firewall_port'     desc='Port number of the firewall.' source='firewall_port' /><input name='firewall_user'     desc='User ID used to authenticate with the firewall.' source='firewall_user' /><input name='firewall_password' desc='Password used to authenticate with the firewall.' source='firewall_password' /><input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>");
        sb.append("");

        sb.append("<output name='success'             desc='Whether or not the entity was updated.' />");
        sb.append("<output name='id'                  desc='Id of the entity.' />");

        sb.append("</rsb:info>");

        return sb.toString();
    }
    
	public void execute(ConnectorRequest request) throws ConnectorException
	{
		this.request = request;
		initAuthentication(request);
        sendDeleteRequest(request);
	}

    protected void sendDeleteRequest(ConnectorRequest request) throws ConnectorException{
        String deleteMetadata = buildServiceUrl(authRealm);
        // 0 is the fallback for both numbers. With start 2 and count 3, the loop reads
        // entityid:request2, entityid:request3 and entityid:request4; with count 0 the payload
        // stays empty.
        int entityCount = StringUtil.toInt(request.getAttribute("entitycount"), 0);
        int entityStartIndex = StringUtil.toInt(request.getAttribute("entitystartIndex"), 0);
        int entityEndIndex = entityStartIndex + entityCount;        
        String requestpayload = "";
        String entitySet = request.getAttribute(CrmConstants.ENTITY_SET_ATTR);
        for(int i= entityStartIndex; i < entityEndIndex; i++) {
           // The check sits inside the loop, so an empty entity set is rejected only when at least
           // one id is to be deleted.
           if (StringUtil.isNullOrEmpty(entitySet))
            throw CrmFaultFactory.formatTagged("CoreException", "The EntitySet attribute is null or empty");
          
           String entityId = request.getAttribute("entityid:request" + i);
           
           // Append one delete request for this entity id
           String bodyStart = StringUtil.format(deleteRequestTemplate, escapeXml(entitySet), escapeXml(entityId));
           requestpayload += bodyStart;
        }
        String body = buildExecuteMultipleBody(requestpayload);
        // Both branches post the same batch body. When usesLiveIdAuth is set, the Execute SOAP
        // action goes to executeRequest; otherwise an envelope built from the request's header
        // input is prepended and the result is posted.
        if (usesLiveIdAuth)
        {
            String httpResponse = executeRequest(connectionProperties, deleteMetadata, buildSoapAction("Execute", false), body);
            initXmlParser(httpResponse);
        }
        else
        {
            body = buildSoapEnvelope(request.getAttribute(CrmConstants.HEADER_INPUT), "Execute", deleteMetadata, false) + body;
            String httpResponse = postEnvelope(connectionProperties, null, deleteMetadata, body);
            initXmlParser(httpResponse);
        }
        
    }

    /**
     * Escapes the five XML special characters in a single pass. Text that is already escaped gets
     * escaped again: "a&lt;b" becomes "a&amp;lt;b". Null is returned as null.
     */
    private static String escapeXml(String value)
    {
        if (value == null)
            return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * Runs at each element end; exceptions are caught here, not passed back to the parser.
     */
    @Override
    public void processEnd(String nsUri, String localName, String name, boolean empty)
    {
        try
        {
            // Order matters here: processElement sees elementPath and textBuffer as they stand
            // before super.processEnd runs.
            processElement(pathBuffer.toString(), localName, textBuffer.toString(), empty);
            super.processEnd(nsUri, localName, name, empty);
        }
        catch (Exception ex)
        {
            // Only the first failure is recorded; later failures leave errorMessage unchanged.
            if (StringUtil.isNullOrEmpty(errorMessage))
                errorMessage = StringUtil.format("The XML could not be parsed: {0}", StringUtil.stackTraceOf(ex));
        }
    }

    /**
     * Runs at each element start, with the same catch-and-record handling as processEnd.
     */
    @Override
    public void processStart(String nsUri, String localName, String name, boolean empty)
    {
        try
        {
            super.processStart(nsUri, localName, name, empty);
            // trackElement runs after super.processStart and uses currentElementName as it stands
            // after that call.
            trackElement(pathBuffer.toString(), currentElementName);
        }
        catch (Exception ex)
        {
            if (StringUtil.isNullOrEmpty(errorMessage))
                errorMessage = StringUtil.format("The XML could not be parsed: {0}", StringUtil.stackTraceOf(ex));
        }
    }

    /**
     * Sets the section flags from the element name without its namespace prefix; a Fault opening
     * outside any response item still sets inFault.
     */
    protected void trackElement(String path, String localName) throws ConnectorException
    {
        String name = this.stripNamespacePrefix(localName);


        if (name.equals("ExecuteMultipleResponseItem"))
                inExecuteMultipleItem = true;
        if (name.equals("Fault"))
                inFault = true;
    }

    /**
     * Runs at each element end. If an item's Response has content, success=true is pushed when
     * that Response closes; if an item has no such Response, success=false is pushed when the item
     * closes. Either way each item yields one row, and the flags are reset for the next item.
     */
    protected void processElement(String path, String localName, String value, boolean empty) throws ConnectorException
    {
        String name = this.stripNamespacePrefix(localName);
        if (inExecuteMultipleItem)
        {
            // A self-closing Response counts as absent, so its item gets success=false.
            if ((name.equals("Response")) && (!empty))
            {
                responseSeen = true;
                request.setOutput("success", "true");
                request.pushOutput();
            }
            else if (name.equals("ExecuteMultipleResponseItem"))
            {
                if (!responseSeen)
                {
                    // no Response element was seen for this item
                    request.setOutput("success", "false");
                    request.pushOutput();
                }
                inExecuteMultipleItem = false;
                responseSeen = false;
            }
            else if (name.equals("Fault"))
            {
                inFault = false;
            }
        }

        // ErrorCode and Message close before their Fault, so their text is captured while inFault
        // is still set; these values are set without a push of their own.
        if (inFault)
        {
            if (name.equals("ErrorCode"))
                request.setOutput("errors_statuscode", value);
            if (name.equals("Message"))
                request.setOutput("errors_message", value);
        }
    }


}
