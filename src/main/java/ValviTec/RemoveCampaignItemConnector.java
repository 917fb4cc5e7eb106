/*
 * Sends a SOAP Execute request named RemoveItemCampaign carrying a campaign id and an entity id,
 * and reports the outcome as a success output. execute reads both ids from the repeated
 * propertyname/propertyvalue inputs, rejects an empty one, and hands them to buildAttributeXml,
 * which fills the template and posts it. The XML parser then calls processEnd for each closing
 * element; handleEndElement sets success to true and pushes the output when the Execute response
 * closes, or writes false at the response end path if no such response was seen. resultWriter and
 * responseSeen carry state from the request into these callbacks.
 */
package ValviTec;

public class RemoveCampaignItemConnector extends SoapRequestBuilder implements ResponseHandler {
	private ConnectorRequest resultWriter;
	private boolean responseSeen = false;
	/**
	 * Body and closing envelope only: %1$s takes the campaign id and %2$s the entity id.
	 */
	private static String soapTemplate = "\n  <soap:Body>\n    <Execute xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">\n      <request i:type=\"b:RemoveItemCampaignRequest\" xmlns:a=\"http://schemas.microsoft.com/xrm/2011/Contracts\" xmlns:b=\"http://schemas.microsoft.com/crm/2011/Contracts\">\n        <a:Parameters xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\">\n          <a:KeyValuePairOfstringanyType>\n            <c:key>CampaignId</c:key>\n            <c:value i:type=\"d:guid\" xmlns:d=\"http://schemas.microsoft.com/2003/10/Serialization/\">%1$s</c:value>\n          </a:KeyValuePairOfstringanyType>\n          <a:KeyValuePairOfstringanyType>\n            <c:key>EntityId</c:key>\n            <c:value i:type=\"d:guid\" xmlns:d=\"http://schemas.microsoft.com/2003/10/Serialization/\">%2$s</c:value>\n          </a:KeyValuePairOfstringanyType>\n        </a:Parameters>\n        <a:RequestId i:nil=\"true\" />\n        <a:RequestName>RemoveItemCampaign</a:RequestName>\n      </request>\n    </Execute>\n  </soap:Body>\n</soap:Envelope>";

	/**
	 * Returns the connector's metadata as rsb:info XML, with the shared connection inputs placed
	 * before the remaining inputs; timeout defaults to 60.
	 */
	public String describe() {
		StringBuffer info = new StringBuffer();
		info.append("<rsb:info                    desc='Remove campaignitem in list.'>");
		info.append(connectionInputDefs);
		info.append("<input name='campaignid'         desc='campaignid' />");
		info.append("<input name='entityid'       desc='entityid' />");
		info.append("<input name='timeout'           desc='Timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' />");
		info.append("<input name='proxy_server'      desc='IP Address or host name of the proxy server used for the request.' source='proxy_server' />");
		info.append("<input name='proxy_auto'        desc='Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' />");
		info.append("<input name='proxy_port'        desc='Port number of the proxy server.' source='proxy_port' />");
		info.append("<input name='proxy_user'        desc='User ID used to authenticate with the proxy server.' source='proxy_user' />");
		info.append("<input name='proxy_password'    desc='Password used to authenticate with the proxy server.' source='proxy_password' />");
		info.append("<input name='proxy_authscheme'  desc='The proxy server&apos;s authentication scheme.'  values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' />");
		info.append("<input name='proxy_authtoken'   desc='The proxy authentication token.' />");
		info.append("<input name='proxy_ssltype'     desc='The proxy server&apos;s SSL type.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>");
		info.append("<input name='firewall_server'   desc='IP Address or host name of the firewall.' source='firewall_host' />");
		info.append("<input name='firewall_port'     desc='Port number of the firewall.' source='firewall_port' />");
		info.append("<input name='firewall_user'     desc='User ID used to authenticate with the firewall.' source='firewall_user' />");
		info.append("<input name='firewall_password' desc='Password used to authenticate with the firewall.' source='firewall_password' />");
		info.append("<input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>");
		info.append("<input name='logfile'           desc='The connector will log the exchange/transferred data to this file.'/>");
		info.append("");
		info.append("</rsb:info>");
		return info.toString();
	}

	public void execute(ConnectorRequest request) throws ConnectorException {
		// Kept so the parse callbacks can write outputs to this request.
		this.resultWriter = request;
		this.initAuthentication(request);
		int count = request.getCount("propertyname");
		String campaignId = "";
		String entityId = "";

		for(int index = 0; index < count; ++index) {
			// Names are compared lower-cased, so "CampaignId_Id" and "EntityID" match; a repeated
			// name keeps its last value.
			if(request.getValue("propertyname", index).toLowerCase().equals("campaignid_id")) {
				campaignId = request.getValue("propertyvalue", index);
			} else if(request.getValue("propertyname", index).toLowerCase().equals("entityid")) {
				entityId = request.getValue("propertyvalue", index);
			}
		}

		// Both ids start empty, so a missing property fails here just as an empty value does; the
		// campaign id is checked first.
		if(StringUtil.isNullOrEmpty(campaignId)) {
			throw CrmFaultFactory.formatTagged("RemoveCampaignItemException", "The CampaignId_Id is null or empty.");
		} else if(StringUtil.isNullOrEmpty(entityId)) {
			throw CrmFaultFactory.formatTagged("RemoveCampaignItemException", "The EntityId is null or empty.");
		} else {
			this.buildAttributeXml(request, campaignId, entityId, "");
		}
	}

	protected void buildAttributeXml(ConnectorRequest request, String campaignId, String entityId, String extra) throws ConnectorException {
		String serviceUrl = this.buildServiceUrl(this.authRealm);
		// Ids are escaped before formatting, so "a&b" goes in as "a&amp;b".
		String body = String.format(soapTemplate, escapeXml(campaignId), escapeXml(entityId));
		// With SOAP actions on, the body is sent alone; otherwise an envelope header built from
		// the request's header input is prepended.
		if(this.useSoapAction) {
			this.initXmlParser(this.executeRequest(this.connectionProperties, serviceUrl, this.buildSoapAction("Execute", false), body));
		} else {
			String header = this.buildSoapEnvelope(request.getAttribute(CrmConstants.HEADER_INPUT), "Execute", serviceUrl, false);
			this.initXmlParser(this.postEnvelope(this.connectionProperties, null, serviceUrl, header + body));
		}

	}

	// Escapes XML special characters so the ids cannot alter the request body.
	private static String escapeXml(String value) {
		if(value == null) {
			return null;
		}

		// Sized to the input; entity replacements grow it as needed.
		StringBuilder escaped = new StringBuilder(value.length());

		for(int index = 0; index < value.length(); ++index) {
			char ch = value.charAt(index);
			switch(ch) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			case '\'':
				escaped.append("&apos;");
				break;
			default:
				escaped.append(ch);
			}
		}

		return escaped.toString();
	}

	@Override
	public void processEnd(String path, String name, String text, boolean last) {
		try {
			// Uses the buffered path, element name and text instead of the arguments, and runs
			// before the base handler.
			this.handleEndElement(this.pathBuffer.toString(), this.currentElementName, this.textBuffer.toString());
			super.processEnd(path, name, text, last);
		} catch (Exception exception) {
			// A message is written only while errorMessage is empty, so an earlier one is kept;
			// the exception is not rethrown.
			if(StringUtil.isNullOrEmpty(this.errorMessage)) {
				this.errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[]{StringUtil.describeException(exception)});
			}
		}

	}

	protected void handleEndElement(String path, String name, String text) throws ConnectorException {
		// The path is lower-cased before comparing, so this literal must stay lower case to match.
		if(path.toLowerCase().equals("/envelope/body/executeresponse")) {
			this.responseSeen = true;
			this.resultWriter.setOutput("success", "true");
			// The false branch below sets the value without calling pushOutput.
			this.resultWriter.pushOutput();
		} else if(path.toLowerCase().equals(CrmConstants.RESPONSE_END_PATH) && !this.responseSeen) {
			this.resultWriter.setOutput("success", "false");
		}

	}
}
