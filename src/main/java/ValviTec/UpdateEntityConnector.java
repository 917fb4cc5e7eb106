/*
 * Sends an entity Update request over SOAP and reports through the request writer whether the
 * service confirmed it. execute stores the writer, sets up authentication and then builds and
 * sends the request. The request is built by filling a body template with the escaped entity name,
 * the attribute XML and the escaped id. The response is fed to the inherited XML parser, whose
 * processEnd callback hands each closing element to handleResponseElement. That handler relies on
 * the stored responseWriter and on the updateResponded flag, so execute must run before parsing.
 * The handler emits an id and success=true on an update response, or success=false when the
 * envelope closes without one.
 */
package ValviTec;

public class UpdateEntityConnector extends SoapRequestBuilder implements ResponseHandler
{
	/**
	 * Positional format slots: %1$s is the entity's logical name, %2$s is the attribute elements
	 * inserted as is, and %3$s is the id. The text ends with the closing envelope tag, so it is
	 * appended after the envelope header that the caller builds.
	 */
	private static String UPDATE_BODY_FORMAT = "\n" +
	"  <soap:Body>\n" +
	"      <Update xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\">\n" +
	"         <entity xmlns:b=\"http://schemas.microsoft.com/xrm/2011/Contracts\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
	"            <b:Attributes xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\">\n" +
				"%2$s\n" + 
	"            </b:Attributes>\n" +
	"            <b:EntityState i:nil=\"true\"/>\n" +
	"            <b:FormattedValues xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\"/>\n" +
	"            <b:Id>%3$s</b:Id>\n" +
	"            <b:LogicalName>%1$s</b:LogicalName>\n" +
	"            <b:RelatedEntities xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\"/>\n" +
	"         </entity>\n" +
	"      </Update>\n" +
	"   </soap:Body>\n" +
	"</soap:Envelope>";

	private ConnectorRequest responseWriter;
	/**
	 * Set only once an update response element has closed; read when the envelope closes to decide
	 * whether to report failure.
	 */
	private boolean updateResponded = false;

	/**
	 * Returns the XML description of accepted inputs and the single output. Inputs ending in '#'
	 * are numbered so that the name, value and type with the same number describe one property.
	 */
	public String describe() {
		StringBuffer strReturn = new StringBuffer();
		
		strReturn.append("<rsb:info                    " +
												"desc='Updates a given entity in MSCRM.'>");
		strReturn.append(connectionInputDefs);
		strReturn.append(          "<input name='entityset'      desc='The entity set to add to.' required='true' />" +
		          "<input name='id'             desc='Id or guid of the item that is being updated.' required='true' />" +
		          "<input name='primarykey'     desc='The primary key name for MSCRM V4.0' />" +
		          "<input name='propertyname#'  desc='The name of a property to insert.' />"  +
		          "<input name='propertyvalue#' desc='The value of the property to insert. Use the index# to match the name and data.' />"  +
		          "<input name='propertytype#'  desc='The type of property you are inserting. For example, Edm.String.' />" +
                  "<input name='timeout'           desc='Timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' />" +
                  "<input name='proxy_server'      desc='IP Address or host name of the proxy server used for the request.' source='proxy_server' />" + 
                  "<input name='proxy_auto'        desc='Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' />" + 
                  "<input name='proxy_port'        desc='Port number of the proxy server.' source='proxy_port' />" + 
                  "<input name='proxy_user'        desc='User ID used to authenticate with the proxy server.' source='proxy_user' />" + 
                  "<input name='proxy_password'    desc='Password used to authenticate with the proxy server.' source='proxy_password' />" +
                  "<input name='proxy_authscheme'  desc='The proxy server&apos;s authentication scheme.'  values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' />" +
                  "<input name='proxy_authtoken'   desc='The proxy authentication token.' />" +                  
                  "<input name='proxy_ssltype'     desc='The proxy server&apos;s SSL type.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>" +     
                  "<input name='firewall_server'   desc='IP Address or host name of the firewall.' source='firewall_host' />" +     
                  "<input name='firewall_port'     desc='Port number of the firewall.' source='firewall_port' />" +     
                  "<input name='firewall_user'     desc='User ID used to authenticate with the firewall.' source='firewall_user' />" + 
                  "<input name='firewall_password' desc='Password used to authenticate with the firewall.' source='firewall_password' />" +                    
                  "<input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>" +
                  "<input name='logfile'           desc='The connector will log the exchange/transferred data to this file.'/>" +                  
		 		             	
		 		              "");
		 strReturn.append("<output name='id'            desc='Id of the entity.' />");
		 strReturn.append("</rsb:info>");
		return strReturn.toString();
	}

	public void execute(ConnectorRequest responseWriter) throws ConnectorException {
		this.responseWriter = responseWriter;
		initAuthentication(responseWriter);
		buildUpdateRequest(responseWriter);
	}

	protected void buildUpdateRequest(ConnectorRequest responseWriter) throws ConnectorException {
		// A null or empty id fails before any URL is built or network call is made.
		String id = responseWriter.getAttribute(CrmConstants.ID);
		if(StringUtil.isNullOrEmpty(id))
			throw CrmFaultFactory.formatTagged("CoreException",
					"The Id attribute is null or empty", new Object[]{});

		String serviceUrl = buildServiceUrl(authRealm);
		String entityName = normalizeEntitySet(responseWriter.getAttribute(CrmConstants.ENTITY_SET));
		String props = buildDefaultAttributes(responseWriter);
		String entityXml = buildAttributeXml(responseWriter, entityName,props, id);
		// With SOAP actions enabled, the body alone is sent with an action header; otherwise a
		// full envelope header is built and the body is appended to it before posting.
		if(useSoapAction )
			initXmlParser(executeRequest(connectionProperties, serviceUrl, buildSoapAction("Update",false), entityXml));
		else
			initXmlParser(postEnvelope(connectionProperties, null, serviceUrl, buildSoapEnvelope(responseWriter.getAttribute(CrmConstants.HEADER_INPUT), "Update", serviceUrl, false) + entityXml));
	}

	private String buildAttributeXml(ConnectorRequest responseWriter,
			String entityName, String props, String id) throws ConnectorException
	{
		// Only the name and id are escaped; props already holds XML elements and must stay
		// unescaped. A null name or id is rendered by String.format as the text "null".
		return String.format(UPDATE_BODY_FORMAT, escapeXml(entityName), props, escapeXml(id)); 
	}

	// Escapes a value placed as text content into the SOAP body
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// Ampersands are replaced first so the entities added by the later replacements are not
		// escaped again; for example "a<b&c" becomes "a&lt;b&amp;c".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	public void processEnd(String input, String xmlns, String tag, boolean isAttribute)
	{
		try {
			// The handler is given the current path and element name before the base class handles
			// the end tag.
			handleResponseElement(pathBuffer.toString(), xmlns, currentElementName.toString());
			super.processEnd(input, xmlns, tag, isAttribute);
		}
		catch(Exception ex)
		{
			// Only the first parse failure is recorded; later ones leave the existing errorMessage
			// in place.
			if(StringUtil.isNullOrEmpty(errorMessage)) {
				errorMessage = StringUtil.format("The XML could not be parsed: {0}",
						new String[]{StringUtil.describeException(ex)});
			}
		}
	}

	protected void handleResponseElement(String xPath, String xmlns, String tag) throws ConnectorException {
		// Paths are compared in lower case, so the letter case of the response elements does not
		// matter.
		if(xPath.toLowerCase().equals("/envelope/body/updateresponse")) {
			updateResponded = true;
			// The id output echoes the id sent in the request, not a value read from the response.
			responseWriter.setOutput(CrmConstants.ID,
					responseWriter.getAttribute(CrmConstants.ID));
			responseWriter.setOutput("success", "true");
			responseWriter.pushOutput();
		} else if(xPath.toLowerCase().equals(CrmConstants.ENVELOPE_END_PATH)) {
			// success=false is only set here, not pushed, so this output is written out only if
			// something else pushes it.
			if(!updateResponded)
				responseWriter.setOutput("success", "false");
		}
	}
}
