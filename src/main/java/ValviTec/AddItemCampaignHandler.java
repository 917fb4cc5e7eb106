/*
 * Sends the CRM 2011 AddItemCampaign organization request. itemOf reads and checks the inputs, and
 * the values are XML-escaped into the Parameters of an Execute body. useSoapAction decides whether
 * the body goes with a SOAP action or inside a built envelope. itemOf is static so the 4.0 class
 * can share the same checks.
 */
package ValviTec;

/**
 * Adds an item (a list, product or sales literature) to a campaign through the CRM 2011
 * AddItemCampaign request: campaignid, entityid and the item's entity name (the entitytype or
 * entityid_LogicalName column of the INSERT).
 */
public class AddItemCampaignHandler extends SoapRequestBuilder implements ResponseHandler
{
	/** %1$s the campaign id, %2$s the entity id, %3$s the entity name. */
	private static String soapTemplate = "\n  <soap:Body>\n"
		+ "    <Execute xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
		+ "      <request i:type=\"b:AddItemCampaignRequest\" xmlns:a=\"http://schemas.microsoft.com/xrm/2011/Contracts\" xmlns:b=\"http://schemas.microsoft.com/crm/2011/Contracts\">\n"
		+ "        <a:Parameters xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\">\n"
		+ "          <a:KeyValuePairOfstringanyType><c:key>CampaignId</c:key><c:value i:type=\"d:guid\" xmlns:d=\"http://schemas.microsoft.com/2003/10/Serialization/\">%1$s</c:value></a:KeyValuePairOfstringanyType>\n"
		+ "          <a:KeyValuePairOfstringanyType><c:key>EntityId</c:key><c:value i:type=\"d:guid\" xmlns:d=\"http://schemas.microsoft.com/2003/10/Serialization/\">%2$s</c:value></a:KeyValuePairOfstringanyType>\n"
		+ "          <a:KeyValuePairOfstringanyType><c:key>EntityName</c:key><c:value i:type=\"d:string\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\">%3$s</c:value></a:KeyValuePairOfstringanyType>\n"
		+ "        </a:Parameters>\n        <a:RequestId i:nil=\"true\" />\n        <a:RequestName>AddItemCampaign</a:RequestName>\n"
		+ "      </request>\n    </Execute>\n  </soap:Body>\n</soap:Envelope>";

	/**
	 * The inputs listed here match what itemOf reads, except for the new:entityid_logicalname
	 * fallback, which is accepted but not listed.
	 */
	public String describe() {
		return "<rsb:info desc='Adds an item to a campaign.'>" + connectionInputDefs
			+ "<input name='campaignid' desc='campaignid' /><input name='entityid' desc='entityid' />"
			+ "<input name='new:entitytype' desc='The entity name of the item.' /><output name='success' /></rsb:info>";
	}

	public void execute(ConnectorRequest request) throws ConnectorException {
		initAuthentication(request);
		String[] ids = itemOf(request);
		String serviceUrl = buildServiceUrl(authRealm);
		// Escaping each value keeps characters such as & or < in the inputs from breaking the XML
		// body.
		String body = String.format(soapTemplate, StringUtil.escapeXml(ids[0]), StringUtil.escapeXml(ids[1]), StringUtil.escapeXml(ids[2]));
		// With useSoapAction, the body is sent through executeRequest with a SOAP action.
		// Otherwise, an envelope header is built from the request's header input and posted
		// together with the body.
		if (useSoapAction)
			executeRequest(connectionProperties, serviceUrl, buildSoapAction("Execute", false), body);
		else
			postEnvelope(connectionProperties, null, serviceUrl, buildSoapEnvelope(request.getAttribute(CrmConstants.HEADER_INPUT), "Execute", serviceUrl, false) + body);
		request.setOutput("success", "true");
		request.pushOutput();
	}

	/** The campaign id, the entity id and the entity name of the item to add; each is required. */
	static String[] itemOf(ConnectorRequest request) throws ConnectorException {
		// The order is campaign id, entity id, entity name. Both execute methods depend on this
		// order for the %1$s to %3$s slots.
		String[] item = { request.getAttribute("campaignid"), request.getAttribute("entityid"),
			StringUtil.valueOrDefault(request.getAttribute("new:entitytype"), request.getAttribute("new:entityid_logicalname")) };
		// These are the names used in the error message, in the same order as item. For example, a
		// missing entityid is reported as EntityId_Id.
		String[] names = { "CampaignId_Id", "EntityId_Id", "EntityType" };
		for (int i = 0; i < item.length; i++) {
			// Values are checked in order, so only the first missing one is reported, and an empty
			// string counts as missing.
			if (StringUtil.isNullOrEmpty(item[i]))
				throw CrmFaultFactory.formatTagged("AddCampaignItemException", "The {0} is null or empty.", new Object[] { names[i] });
		}
		return item;
	}
}
