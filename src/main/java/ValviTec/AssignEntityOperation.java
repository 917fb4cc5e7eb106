/*
 * Sends an assign request to a CRM SOAP service, naming a user or a team as the new owner of one
 * record, and turns the reply into a success output. execute stores the request, sets up
 * authentication and calls buildRequest. buildRequest checks the inputs, fills soapTemplate
 * through buildElement and toTargetOwnedType, posts the envelope and hands the reply to
 * initXmlParser. During parsing, each end tag reaches processEnd, which passes the element path to
 * checkResponseElement; that method writes success true when the response element appears, or
 * false when the end path comes without it. The request field used by those callbacks is set only
 * in execute, so execute must run before any parsing.
 */
package ValviTec;

public class AssignEntityOperation extends CrmSoapRequestBuilder implements ResponseHandler
{
	/**
	 * Kept from execute so the parse callbacks have a request to write and push outputs onto.
	 */
	private ConnectorRequest request;
	/**
	 * Records that the response element was seen, so that reaching the end path does not also
	 * report failure.
	 */
	private boolean responseSeen = false;
	/**
	 * Format pattern for the request body: %1$s is the target type, %2$s the record id, %3$s the
	 * assignee type and %4$s the assignee's principal id. The Type element is therefore filled
	 * from the third argument even though it comes after PrincipalId. The pattern starts at the
	 * body and ends by closing the envelope; buildRequest puts the header string in front of it.
	 */
	private static String soapTemplate =
		"    <soap:Body>" +
		"      <web:Execute>" +
		"         <web:Request xsi:type=\"web:AssignRequest\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
		"            <web:Target xsi:type=\"web:%1$s\">" +
		"              <web:EntityId>%2$s</web:EntityId>" +
		"            </web:Target>" +
		"            <Assignee xmlns=\"http://schemas.microsoft.com/crm/2007/WebServices\">" +
		"               <cor1:PrincipalId xmlns:cor1=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">%4$s</cor1:PrincipalId>" +
		"               <cor1:Type xmlns:cor1=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">%3$s</cor1:Type>" +
		"            </Assignee>" +
		"         </web:Request>" +
        "      </web:Execute>" +
        "   </soap:Body></soap:Envelope>";

	/**
	 * Builds the operation's metadata XML: the inherited connectionInputDefs, then this
	 * operation's own inputs and a single success output.
	 */
	public String describe()
	{
		StringBuffer info = new StringBuffer();
		info.append("<rsb:info                     desc='Adds a given entity.'>");
		info.append(connectionInputDefs);
		info.append("<input name='entityset'       desc='Which entity type be assigned' required='true' />");
		info.append("<input name='Id'              desc='Guid of the item that is being assigned.' required='true' />");
		info.append("<input name='assigneeId'      desc='Guid of the assignee.' required='true' />");
		info.append("<input name='assigneetype'    desc='Type of assignee.  Accepted types are: [user, Team]'  value='User, Team' required='true'/>");
		info.append("<input name='timeout'           desc='Timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' />");
		info.append("<input name='proxy_server'      desc='IP Address or host name of the proxy server used for the request.' source='proxy_server' /><input name='proxy_auto'        desc='Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' /><input name='proxy_port'        desc='Port number of the proxy server.' source='proxy_port' /><input name='proxy_user'        desc='User ID used to authenticate with the proxy server.' source='proxy_user' /><input name='proxy_password'    desc='Password used to authenticate with the proxy server.' source='proxy_password' /><input name='proxy_authscheme'  desc='The proxy server&apos;s authentication scheme.'  values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' /><input name='proxy_authtoken'   desc='The proxy authentication token.' /><input name='proxy_ssltype'     desc='The proxy server&apos;s SSL type.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>");
		info.append("<input name='firewall_server'   desc='IP Address or host name of the firewall.' source='firewall_host' /><input name='firewall_port'     desc='Port number of the firewall.' source='firewall_port' /><input name='firewall_user'     desc='User ID used to authenticate with the firewall.' source='firewall_user' /><input name='firewall_password' desc='Password used to authenticate with the firewall.' source='firewall_password' /><input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>");
		info.append("");
		info.append("<output name='success'  desc='Whether or not the entity was deleted.' />");
		info.append("</rsb:info>");
		return info.toString();
	}

	public void execute(ConnectorRequest request) throws ConnectorException
	{
		// Stored before the post, because checkResponseElement runs during parsing and writes its
		// outputs to this request.
		this.request = request;

		// Authentication is set up before buildRequest, which reads authRealm and
		// connectionProperties to build the URL and post the envelope.
		initAuthentication(request);

		buildRequest(request);
	}

	protected void buildRequest(ConnectorRequest ctxt) throws ConnectorException
	{
		// The required inputs are checked in the order Id, assigneeId, assigneetype, and the first
		// one that is null or empty throws before anything is posted.
		String id = ctxt.getAttribute(CrmConstants.ID_INPUT);
		if (StringUtil.isNullOrEmpty(id))
		{
			throw CrmFaultFactory.formatTagged("CoreException", "The Id attribute is null or empty", new Object[0]);
		}
		String assigneeIdParam = ctxt.getAttribute(CrmConstants.ASSIGNEE_ID_INPUT);
		if (StringUtil.isNullOrEmpty(assigneeIdParam))
		{
			throw CrmFaultFactory.formatTagged("CoreException", "The assignee Id attribute is null or empty", new Object[0]);
		}
		String typeParam = ctxt.getAttribute(CrmConstants.ASSIGNEE_TYPE_INPUT);
		if (StringUtil.isNullOrEmpty(typeParam))
		{
			throw CrmFaultFactory.formatTagged("CoreException", "The assignee type attribute is null or empty", new Object[0]);
		}

		// The assign goes through the generic Execute endpoint, which is why the body wraps an
		// AssignRequest inside web:Execute.
		String url = endpointUrl(authRealm, "Execute");
		String typeName = normalizeEntitySet(ctxt.getAttribute(CrmConstants.ENTITY_SET_INPUT));
		// An invalid assignee type or an unknown entity set throws inside buildElement, so in
		// either case nothing is posted.
		String soapRequest = buildElement(typeName, id, typeParam, assigneeIdParam);
		String xml = buildHeader(ctxt.getAttribute(CrmConstants.HEADER_INPUT)) + soapRequest;

		// The reply is not returned here; its end tags drive processEnd, which produces the
		// success output.
		initXmlParser(postEnvelope(connectionProperties, null, url, xml));
	}

	@Override
	public void processEnd(String uri, String localName, String qName, boolean hasAttributes)
	{
		try
		{
			// onElement is given the current path, element name and text before the superclass end
			// handler runs. An exception from either call is caught and stored in errorMessage
			// only if no message is set yet, so the first failure's message is kept.
			this.onElement(pathBuffer.toString(), currentElementName, textBuffer.toString());
			super.processEnd(uri, localName, qName, hasAttributes);
		} catch (Exception e)
		{
			if (StringUtil.isNullOrEmpty(this.errorMessage)) {
				this.errorMessage = StringUtil.format("The XML could not be parsed: {0}",new String[] {StringUtil.describeException(e)});
			}
		}
	}

	protected void onElement(String currentPath, String name, String content) throws ConnectorException
	{
		checkResponseElement(currentPath, name, content);
	}

	private void checkResponseElement(String currentPath, String name, String content) throws ConnectorException
	{
	    // Paths are lower-cased before comparing, so the case of the reply's tags does not matter;
	    // for the same reason RESPONSE_END_PATH only matches if it is lower case. Example:
	    // /Envelope/Body/ExecuteResponse/Response matches here and pushes success true.
	    if (currentPath.toLowerCase().equals("/envelope/body/executeresponse/response")) { 
	    	responseSeen = true;
	    	request.setOutput("success", "true");
	    	request.pushOutput();
	    } else {
	    	if (currentPath.toLowerCase().equals(CrmConstants.RESPONSE_END_PATH)) {
	    		// False is pushed only when the end path arrives with no response element before
	    		// it, so a reply that has one does not also report failure.
	    		if (!responseSeen) {
	    			request.setOutput("success", "false");
	    			request.pushOutput();
	    		}
	    	} 
	    }
	}

	private String buildElement(String entityset, String id, String type, String assigneeId) throws ConnectorException {
		// The assignee type is matched without regard to case and rewritten to the capitalized
		// form put into the Type element: "TEAM" becomes "Team" and "user" becomes "User";
		// anything else throws.
		String assigneeType = type.toLowerCase();

		if (assigneeType.equals("user")) {
			type = "User";
		} else {
			if (assigneeType.equals("team")) {
				type = "Team";
			} else {
				throw CrmFaultFactory.formatTagged("CoreException", "Input a value of User or Team for the assignee type.", new Object[0]);
			}
		}

		// The id and the assignee id are escaped because they are copied into element text. The
		// type needs no escaping, since at this point it is User or Team, and the target type
		// comes from the fixed table in toTargetOwnedType.
		return String.format(soapTemplate, toTargetOwnedType(entityset), escapeXml(id), type, escapeXml(assigneeId));
	}

	private static String escapeXml(String value)
	{
		// "&" must be replaced first. Otherwise the entities made by later replacements would be
		// escaped again, turning "<" into "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	private String toTargetOwnedType(String entityset) throws ConnectorException {
		// The caller's spelling is kept only for the error message; matching uses the lower-case
		// copy, so "Account" and "ACCOUNT" both give TargetOwnedAccount.
		String original = entityset;
		entityset = entityset.toLowerCase();
		if (entityset.equals("campaignresponse")) { return "TargetOwnedCampaignResponse"; }
        if (entityset.equals("email")) { return "TargetOwnedEmail"; }
        if (entityset.equals("serviceappointment")) { return "TargetOwnedServiceAppointment"; }
        if (entityset.equals("account")) { return "TargetOwnedAccount"; }
        if (entityset.equals("incident")) { return "TargetOwnedIncident"; }
        if (entityset.equals("salesorder")) { return "TargetOwnedSalesOrder"; }
        if (entityset.equals("importmap")) { return "TargetOwnedImportMap"; }
        if (entityset.equals("phonecall")) { return "TargetOwnedPhoneCall"; }
        if (entityset.equals("asyncoperation")) { return "TargetOwnedAsyncOperation"; }
        if (entityset.equals("import")) { return "TargetOwnedImport"; }
        if (entityset.equals("lead")) { return "TargetOwnedLead"; }
        if (entityset.equals("campaignactivity")) { return "TargetOwnedCampaignActivity"; }
        if (entityset.equals("opportunity")) { return "TargetOwnedOpportunity"; }
        if (entityset.equals("opportunityclose")) { return "TargetOwnedOpportunityClose"; }
        if (entityset.equals("list")) { return "TargetOwnedList"; }
        if (entityset.equals("appointment")) { return "TargetOwnedAppointment"; }
        if (entityset.equals("fax")) { return "TargetOwnedFax"; }
        if (entityset.equals("customeropportunityrole")) { return "TargetOwnedCustomerOpportunityRole"; }
        if (entityset.equals("importfile")) { return "TargetOwnedImportFile"; }
        if (entityset.equals("bulkoperation")) { return "TargetOwnedBulkOperation"; }
        if (entityset.equals("quote")) { return "TargetOwnedQuote"; }
        if (entityset.equals("quoteclose")) { return "TargetOwnedQuoteClose"; }
        if (entityset.equals("contact")) { return "TargetOwnedContact"; }
        if (entityset.equals("letter")) { return "TargetOwnedLetter"; }
        if (entityset.equals("customerrelationship")) { return "TargetOwnedCustomerRelationship"; }
        if (entityset.equals("mailmergetemplate")) { return "TargetOwnedMailMergeTemplate"; }
        if (entityset.equals("bulkdelteoperation") || entityset.equals("bulkdeleteoperation")) { return "TargetOwnedBulkDeleteOperation"; }
        if (entityset.equals("dynamic")) { return "TargetOwnedDynamic"; }
        if (entityset.equals("task")) { return "TargetOwnedTask"; }
        if (entityset.equals("report")) { return "TargetOwnedReport"; }
        if (entityset.equals("contact")) { return "TargetOwnedContact"; }
        if (entityset.equals("annotation")) { return "TargetOwnedAnnotation"; }
        if (entityset.equals("userquery")) { return "TargetOwnedUserQuery"; }
        if (entityset.equals("invoice")) { return "TargetOwnedInvoice"; }
        if (entityset.equals("incidentresolution")) { return "TargetOwnedIncidentResolution"; }
        if (entityset.equals("workflow")) { return "TargetOwnedWorkflow"; }
        if (entityset.equals("campaign")) { return "TargetOwnedCampaign"; }
        if (entityset.equals("template")) { return "TargetOwnedTemplate"; }
        if (entityset.equals("duplicaterule")) { return "TargetOwnedDuplicateRule"; }
        if (entityset.equals("orderclose")) { return "TargetOwnedOrderClose"; }
        // An entity set that is not in the table stops the operation before any request is posted,
        // and the message quotes the name as the caller gave it.
        throw CrmFaultFactory.formatTagged("CoreException", "The TargetOwned type could not be found for the the entity set named {0}.", new Object[] { original });
	}
}
