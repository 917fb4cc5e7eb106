/*
 * Removes an item from a campaign through a SOAP Execute request. execute stores the request
 * context, sets up authentication, takes the campaign and entity ids from the
 * propertyname/propertyvalue pairs and checks both. buildAttributes then fills the template, adds
 * the header and posts it, passing the response to the XML parser. During parsing, processEnd
 * calls checkResponse, which writes the success output into the stored context, so the context
 * must be set before the post.
 */
package ValviTec;

/**
 * A class representing the remove campaignitem operation in a CRM organization
 * service.
 **/
public class RemoveCampaignItemOperation
    extends CrmSoapRequestBuilder
    implements ResponseHandler {

    /**
     * A reference to the related attribute source
     */
    private ConnectorRequest context;
    
    /**
     * A property that indicates if we got response
     */
    private boolean responseComplete = false;

    /// <summary>
    /// SOAP request template to remove the campaignItem
    /// </summary>
    private static String soapRequestTemplate =
         "\n" +
"  <soap:Body>\n" +
"      <Execute xmlns=\"http://schemas.microsoft.com/crm/2007/WebServices\">\n" +
"         <Request xsi:type=\"RemoveItemCampaignRequest\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
"            <CampaignId>%1$s</CampaignId>\n" +
"            <EntityId>%2$s</EntityId>\n" +
"         </Request>\n" +
"      </Execute>\n" +
"   </soap:Body>\n" +
"</soap:Envelope>";

    /**
     * Get the <info> section describing how the operation is to be used.
     **/
    public String describe() {
        // Builds the usage markup: the connection inputs, the operation's own inputs, proxy and
        // firewall settings, and a log file.
        final StringBuffer body = new StringBuffer();

    	body.append("<rsb:info                    desc='Remove campaignitem in list.'>");
      
        // The common info header
        body.append(connectionInputDefs);

        // The input paremeters
        body.append("<input name='campaignid'         desc='campaignid' />");
        body.append("<input name='entityid'       desc='entityid' />");
        body.append("<input name='timeout'           desc='Timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' />");
        
     // Proxy settings
        body.append("<input name='proxy_server'      desc='IP Address or host name of the proxy server used for the request.' source='proxy_server' />");
        body.append("<input name='proxy_auto'        desc='Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' />");
        body.append("<input name='proxy_port'        desc='Port number of the proxy server.' source='proxy_port' />");
        body.append("<input name='proxy_user'        desc='User ID used to authenticate with the proxy server.' source='proxy_user' />");
        body.append("<input name='proxy_password'    desc='Password used to authenticate with the proxy server.' source='proxy_password' />");
        body.append("<input name='proxy_authscheme'  desc='The proxy server&apos;s authentication scheme.'  values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' />");
        body.append("<input name='proxy_authtoken'   desc='The proxy authentication token.' />");
        body.append("<input name='proxy_ssltype'     desc='The proxy server&apos;s SSL type.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>");
        
        // Firewall settings
        body.append("<input name='firewall_server'   desc='IP Address or host name of the firewall.' source='firewall_host' />");
        body.append("<input name='firewall_port'     desc='Port number of the firewall.' source='firewall_port' />");
        body.append("<input name='firewall_user'     desc='User ID used to authenticate with the firewall.' source='firewall_user' />");
        body.append("<input name='firewall_password' desc='Password used to authenticate with the firewall.' source='firewall_password' />");
        body.append("<input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>");
        
        // logging to a file
        body.append("<input name='logfile'           desc='The connector will log the exchange/transferred data to this file.'/>");
        
        body.append("");
        body.append("</rsb:info>");
        return body.toString();
    }

    /**
     * Execute the operation.
     * 
     * @param ownerSource
     *            An object that can be used to manage the local attribute
     *            values.
     * 
     * @throws DataException
     *             An exception is thrown in the case of unrecoverable errors.
     **/
    public void execute(ConnectorRequest ownerSource)
        throws ConnectorException {
    	// Set the context of this instance
        context = ownerSource;
        
        initAuthentication(ownerSource);
        //
        // Parse the input into a parameter string
        //
        int numParams = ownerSource.getCount("propertyname");
        // Both ids start empty, so a missing pair fails validation below.
        String campaignId_id = "";
        String entityId = "";
        
        for (int i = 0; i < numParams; i++) {
        	// Property names are lower-cased before comparing, so "CampaignId_Id" matches. If a
        	// name repeats, the last value wins.
        	if (ownerSource.getValue("propertyname", i).toLowerCase().equals("campaignid_id")) {
        		campaignId_id = ownerSource.getValue("propertyvalue", i);
            }
        	else if (ownerSource.getValue("propertyname", i).toLowerCase().equals("entityid")) {
        		entityId = ownerSource.getValue("propertyvalue", i);
            }
        }
         
        // Verify the campaign id
        if (StringUtil.isNullOrEmpty(campaignId_id)) {
            throw CrmFaultFactory.formatTagged(
                "RemoveCampaignItemException",
                "The CampaignId_Id is null or empty.",
                new Object[0]);
        }
        // Verify the entity id
        if (StringUtil.isNullOrEmpty(entityId)) {
            throw CrmFaultFactory.formatTagged(
                "RemoveCampaignItemException",
                "The EntityId is null or empty.",
                new Object[0]);
        }
        // Construct the attributes
        buildAttributes(ownerSource, campaignId_id, entityId, "");
    }

    /// <summary>
    /// Build and send the request
    /// </summary>
    /// <param name="context">Attribute context</param>
    /// <param name="campaignId_id">Id of the campaign</param>
    /// <param name="entityId">Id of the entity</param>
    /// <param name="listName">Name of the list</param>
    /// <exception cref="DataException">Exception thrown on error</exception>
    protected void buildAttributes(ConnectorRequest context, String campaignId_id, String entityId, String listName)
        throws ConnectorException {
        // Construct the headers information
        String action = endpointUrl(authRealm,
                "Execute");
        // Construct the soap envelope
        String message = String.format(soapRequestTemplate, StringUtil.escapeXml(campaignId_id), StringUtil.escapeXml(entityId));
        // Request
        message = buildHeader(context.getAttribute(CrmConstants.HEADER)) + message;
        // Send the request and parse the response
        initXmlParser(postEnvelope(connectionProperties, null,
                action, message));
    }


	/// <summary>
    /// Handle the end of an XML element
    /// </summary>
    /// <param name="uri">Namespace URI</param>
    /// <param name="localName">Local element name</param>
    /// <param name="qName">Qualified element name</param>
	@Override
	public void processEnd(
        String uri, 
        String localName, 
        String qName,
        boolean isAttribute) {
		// checkResponse sees the current path before the superclass handles the closing element.
		try {
            // Check if we got an exception from the server
            checkResponse(pathBuffer.toString(), currentElementName,
                textBuffer.toString());
            // Check the parsing results
            super.processEnd(uri, localName, qName, isAttribute);
        } catch (Exception x) {
            // Only the first parse failure is recorded; later ones leave the existing message in
            // place.
            if (StringUtil.isNullOrEmpty(errorMessage))
                errorMessage = StringUtil.format(
                        "The XML could not be parsed: {0}",
                        new String[]{StringUtil.describeException(x)});
        }
    }

    /// <summary>
    /// Check if we get an exception for response.
    /// </summary>
    /// <param name="vers">Path of the response</param>
    /// <param name="emsg">Message of the response</param>
    /// <param name="msg">Text of the current element</param>
    /// <exception cref="DataException">Error thrown out if error exists in server</exception>
    protected void checkResponse(
        String vers,
        String emsg,
        String msg)
        throws ConnectorException {
        // Check if we got the execute response
        if (vers.toLowerCase().equals("/envelope/body/executeresponse")) {
            // Set our property
            responseComplete = true;
            // Report the success
            context.setOutput("success", "true");
        	// Publish the result
        	context.pushOutput();
        }
        else if (vers.toLowerCase().equals(CrmConstants.FAULT_PATH) && ! responseComplete) {
            // Report the error
            context.setOutput("success", "false");
        }
    }
}
