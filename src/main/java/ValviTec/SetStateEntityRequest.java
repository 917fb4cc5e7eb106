/*
 * Handles one set-state call: describe advertises the inputs and outputs, and execute
 * authenticates, checks the id and fills the SOAP body template. It then prefixes the header,
 * posts the envelope to the Execute endpoint and reports success. The entity name is capitalised
 * into the request type and element names, and every other input is XML-escaped.
 */
package ValviTec;

/**
 * CRM 4.0 set-state operation: sends the entity's SetState&lt;Entity&gt;Request (EntityId,
 * &lt;Entity&gt;State, &lt;Entity&gt;Status) through Execute and outputs the id and success.
 */
public class SetStateEntityRequest extends CrmSoapRequestBuilder implements ResponseHandler
{
	/** 1 the entity's schema name (Account), 2 the id, 3 the state, 4 the status. */
	private static String soapTemplate =
		"    <soap:Body>" +
		"      <web:Execute>" +
		"         <web:Request xsi:type=\"web:SetState%1$sRequest\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
		"            <web:EntityId>%2$s</web:EntityId>" +
		"            <web:%1$sState>%3$s</web:%1$sState>" +
		"            <web:%1$sStatus>%4$s</web:%1$sStatus>" +
		"         </web:Request>" +
		"      </web:Execute>" +
		"   </soap:Body></soap:Envelope>";

	/**
	 * Lists the shared connection inputs first, then the four inputs specific to this operation.
	 */
	public String describe()
	{
		return "<rsb:info desc='Sets the state and status of an entity.'>" + connectionInputDefs
			+ "<input name='entityset' desc='The entity set.' required='true' />"
			+ "<input name='id' desc='Guid of the entity.' required='true' />"
			+ "<input name='statecode' desc='The new state.' required='true' />"
			+ "<input name='statuscode' desc='The new status.' required='true' />"
			+ "<output name='id' desc='Id of the entity.' /><output name='success' desc='Whether or not the state was set.' /></rsb:info>";
	}

	public void execute(ConnectorRequest request) throws ConnectorException
	{
		// Authentication is set up before any input is read or the envelope is built.
		initAuthentication(request);
		String id = request.getAttribute(CrmConstants.ID_INPUT);
		// Only the id is checked here; the state and status codes are passed on unchecked.
		if (StringUtil.isNullOrEmpty(id))
			throw CrmFaultFactory.formatTagged("CoreException", "The Id attribute is null or empty", new Object[0]);
		// The first character is upper-cased for the template: "account" gives
		// SetStateAccountRequest, AccountState and AccountStatus.
		String entity = normalizeEntitySet(request.getAttribute(CrmConstants.ENTITY_SET_INPUT));
		String body = String.format(soapTemplate, Character.toUpperCase(entity.charAt(0)) + entity.substring(1), StringUtil.escapeXml(id),
			StringUtil.escapeXml(request.getAttribute(CrmConstants.STATE_CODE)), StringUtil.escapeXml(request.getAttribute(CrmConstants.STATUS_CODE)));
		// The template holds only the body and the closing Envelope tag, so buildHeader's output
		// must come first to form a whole envelope.
		postEnvelope(connectionProperties, null, endpointUrl(authRealm, "Execute"), buildHeader(request.getAttribute(CrmConstants.HEADER_INPUT)) + body);
		request.setOutput(CrmConstants.ID_INPUT, id);
		// Success is reported as true whenever postEnvelope returns without throwing; the reply
		// itself is not read.
		request.setOutput("success", "true");
		// The id and success are output together as one row.
		request.pushOutput();
	}
}
