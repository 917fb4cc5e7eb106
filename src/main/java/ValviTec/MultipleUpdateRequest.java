/*
 * Builds one SOAP Execute request that bundles a range of indexed entity updates, sends it and
 * turns the response into output rows. execute stores the request and sets up authentication, then
 * buildUpdates reads each update's inputs by its request name, formats it and posts the combined
 * body. The response is handed to the XML parser, whose processStart and processEnd callbacks
 * drive checkElementStart and handleElementValue. Those share the flag fields across callbacks and
 * push one success row per ExecuteMultipleResponseItem, so execute must run first to set request.
 */
package ValviTec;

public class MultipleUpdateRequest extends SoapRequestBuilder implements ResponseHandler {
	/**
	 * Assigned in execute and used by handleElementValue to set and push output rows during
	 * parsing.
	 */
	ConnectorRequest request;

	private boolean responseSucceeded = false;
	private boolean inResponseItem = false;
	private boolean inFault = false;
	/**
	 * Holds the px flag of the element being closed, so handleElementValue can tell an empty
	 * Response from one with content.
	 */
	private boolean emptyElement = false;
	
	/**
	 * Returns a fixed description of inputs and outputs; only securityInputDefs varies between
	 * instances.
	 */
	public String describe() {
		StringBuffer desc = new StringBuffer();
		desc.append("<rsb:info                         desc='Update given entities.'>");
		desc.append(this.securityInputDefs);
		// Update specific inputs
		desc.append("<input name='multiplerequestname#' desc='The name of each request in a multiple request.' required='true' />");
		desc.append("<input name='entityset:*'          desc='The entity set to update, the attribute value must match to requestname,' required='true' />");
		desc.append("<input name='entityid:*'           desc='The entity id to update, the attribute value must match to requestname,' required='true' />");
		desc.append("<input name='propertyname:*'       desc='The name of a property to update, the attribute value must match to requestname.' />");
		desc.append("<input name='propertyvalue:*'      desc='The value of the property to update. Use the index# to match the name and data, the attribute value must match to requestname.' />");
		desc.append("<input name='propertytype:*'       desc='The type of property you are updating. For example, Edm.String, the attribute value must match to requestname.' />");
		// multiplerequest specific inputs
		desc.append("<input name='entitycount'          desc='The number of entity to update' required='true' />");
		desc.append("<input name='entitystartIndex'     desc='The start index of entity to update' required='true' />");		
		desc.append("<input name='timeout'           desc='Timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' />");
		desc.append("<input name='proxy_server'      desc='IP Address or host name of the proxy server used for the request.' source='proxy_server' /><input name='proxy_auto'        desc='Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' /><input name='proxy_port'        desc='Port number of the proxy server.' source='proxy_port' /><input name='proxy_user'        desc='User ID used to authenticate with the proxy server.' source='proxy_user' /><input name='proxy_password'    desc='Password used to authenticate with the proxy server.' source='proxy_password' /><input name='proxy_authscheme'  desc='The proxy server&apos;s authentication scheme.'  values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' /><input name='proxy_authtoken'   desc='The proxy authentication token.' /><input name='proxy_ssltype'     desc='The proxy server&apos;s SSL type.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>");
		desc.append("<input name='firewall_server'   desc='IP Address or host name of the firewall.' source='firewall_host' /><input name='firewall_port'     desc='Port number of the firewall.' source='firewall_port' /><input name='firewall_user'     desc='User ID used to authenticate with the firewall.' source='firewall_user' /><input name='firewall_password' desc='Password used to authenticate with the firewall.' source='firewall_password' /><input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>");
		desc.append("");
		desc.append("<output name='success'             desc='Whether or not the entity was updated.' />");
		desc.append("<output name='id'                  desc='Id of the entity.' />");
		desc.append("</rsb:info>");
		return desc.toString();
	}

	public void execute(ConnectorRequest connectorRequest) throws ConnectorException {
		request = connectorRequest;
		initAuthentication(request);
		buildUpdates(connectorRequest);
	}
	
	protected void buildUpdates(ConnectorRequest connectorRequest) throws ConnectorException{
	
		String serviceUrl = buildServiceUrl(authRealm);

		// Missing attributes count as 0; with a count of 0 the loop is skipped and an Execute body
		// with no update requests is still sent. For example, startIndex 2 and count 3 give i = 2,
		// 3 and 4.
		int entitycount = StringUtil.toInt(connectorRequest.getAttribute("entitycount"), 0);
		int entityId = StringUtil.toInt(connectorRequest.getAttribute("entitystartIndex"), 0);
		int entityEndId = entityId + entitycount;
		
		String allUpdateRequests= "";
		for (int i=entityId; i<entityEndId; i++){			
			// The request name at index i is the suffix for looking up this update's entity set,
			// entity id and property inputs.
			String entityNumber = connectorRequest.getValue(CrmConstants.REQUEST_NAME_ATTR, i);
			String entitySetName = connectorRequest.getAttribute(CrmConstants.ENTITY_SET_ATTR + ":" + entityNumber);
			
			// One update without an entity set aborts the whole batch before anything is sent.
			if (StringUtil.isNullOrEmpty(entitySetName)){
				throw CrmFaultFactory.formatTagged("CoreException", "The EntitySet attribute is null or empty", new Object[0]);
			}else{
				String entityIdentity = connectorRequest.getAttribute("entityId:" + entityNumber);
				String updateEntity = buildAttributesWithSuffix(connectorRequest, entityNumber);
				// format request and add it to update request body
				String updateEntityRequest = formatRequest(entitySetName, updateEntity, entityIdentity);
				// Updates are appended in index order, so their order in the body follows the
				// input indexes.
				allUpdateRequests+=updateEntityRequest;		
			}
		}
		
		// emitting the final soap xml 
		String executeMultipleBody = buildExecuteMultipleBody(allUpdateRequests);
		// Live ID authentication sends the body through executeRequest with a SOAP action;
		// otherwise a SOAP envelope with the optional header input is prefixed and posted.
		if (usesLiveIdAuth) {
			initXmlParser(executeRequest(connectionProperties, serviceUrl, buildSoapAction("Execute", false), executeMultipleBody));
		} else {
			String textWithSoapEnvelopResult = buildSoapEnvelope(connectorRequest.getAttribute(CrmConstants.HEADER_INPUT), "Execute", serviceUrl, false)
					+ executeMultipleBody;
			
			initXmlParser(postEnvelope(connectionProperties, null, serviceUrl, textWithSoapEnvelopResult));
		}
	}

	private String formatRequest(String entitySet, String entity, String entityId) {
		// Fills the template with the entity set, the property body, the entity id, then the
		// request type and operation names.
		String updateEntity = String.format(organizationRequestTemplate, entitySet, entity, entityId,"UpdateRequest","Update");
		return updateEntity;
	}
	
	// USE this method to override default XML processing in SoapRequestBuilder
	
	@Override
	public void processEnd(String path, String name, String text, boolean px) {
		try
		{
			// This runs before super.processEnd, so the handler sees pathBuffer and textBuffer
			// as they stood before the superclass processes this element.
			emptyElement = px;
			// Uses pathBuffer and textBuffer rather than the path and text arguments, so value is
			// the closing element's accumulated text.
			handleElementValue(pathBuffer.toString(), name, textBuffer.toString());
			super.processEnd(path, name, text, px);
		}
		catch (Exception ex)
		{
			// Exceptions are not rethrown; only the first error message is kept and later ones
			// leave it unchanged.
			if (StringUtil.isNullOrEmpty(errorMessage))
				errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[]{StringUtil.describeException(ex)});
		}
	}

	@Override
	public void processStart(String path, String name, String text, boolean px) {
		try {
			super.processStart(path, name, text, px);
			// This runs after super.processStart, with currentElementName in place of the name
			// passed in.
			checkElementStart(pathBuffer.toString(), this.currentElementName);
		}
		catch (Exception ex)
		{
			if (StringUtil.isNullOrEmpty(errorMessage))
				errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[]{StringUtil.describeException(ex)});
		}
	}
	
	/**
	 * Prefixes are stripped, so a namespaced Fault or ExecuteMultipleResponseItem matches as well
	 * as an unprefixed one.
	 */
	protected void checkElementStart(String path, String name) throws ConnectorException {
		String elementName = removeNamespacePrefix(name);
		if (elementName.equals("ExecuteMultipleResponseItem")) {
			inResponseItem = true;
		}

		if (elementName.equals("Fault")) {
			inFault = true;
		}
	}

	protected void handleElementValue( String path, String name, String value ) throws ConnectorException  {

		String elementName = removeNamespacePrefix(name);

		// A success or failure row is flushed only once per response item. A Response element
		// with content gives true (a faulted item carries an empty, nil Response). Closing the item without one gives false.
		if (inResponseItem) {
			// An item whose Response has content pushes a true row and sets responseSucceeded, so
			// closing the item adds no second row.
			if (elementName.equals("Response") && !emptyElement) {
				this.responseSucceeded = true;
				request.setOutput("success", "true");
				request.pushOutput();
			} else if(elementName.equals("ExecuteMultipleResponseItem")) {
				// An item with an empty Response, such as a faulted one, reaches its end with
				// responseSucceeded false and pushes a false row. Any errors_statuscode and
				// errors_message set while inside its Fault are already on the request at that
				// point.
				if (!this.responseSucceeded) {
					request.setOutput("success", "false");
					request.pushOutput();
				}

				// Both flags are reset so the next response item starts clean.
				inResponseItem = false;
				responseSucceeded = false;
			} else if(elementName.equals("Fault")) {
				// Clearing inFault here means the closing Fault element itself never reaches the
				// fault checks below.
				inFault = false;
			}
		}

		// ErrorCode and Message are recorded only between the start and end of a Fault element.
		if (inFault) {
			if (elementName.equals("ErrorCode")) {
				request.setOutput("errors_statuscode", value);
			}
			if (elementName.equals("Message")) {
				request.setOutput("errors_message", value);
			}
		}
	}
}
