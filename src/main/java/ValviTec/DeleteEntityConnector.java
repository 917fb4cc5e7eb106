/*
 * Deletes one record by sending a SOAP Delete, then reports the result through the XML parse
 * callbacks. execute keeps the request in responseWriter and builds the body from the escaped
 * entity name and id. It posts the body either with a SOAP action or inside a full envelope, and
 * hands the response to initXmlParser. processEnd then sees each closing tag and writes the output
 * row when the delete response element ends. execute must run first, since processEnd reads
 * responseWriter.
 */
package ValviTec;

/**
 * Sends a Delete SOAP request for one entity (entityset, id) and writes the id with a success flag
 * when the delete response arrives.
 */
public class DeleteEntityConnector extends SoapRequestBuilder implements ResponseHandler
{
	/** 1 is the logical name, 2 the id; the text opens at soap:Body and closes the envelope. */
	private static String DELETE_BODY_FORMAT = "\n" +
	"  <soap:Body>\n" +
	"      <Delete xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\">\n" +
	"         <entityName>%1$s</entityName>\n" +
	"         <id>%2$s</id>\n" +
	"      </Delete>\n" +
	"   </soap:Body>\n" +
	"</soap:Envelope>";

	/**
	 * Set by execute and read by processEnd; the parse callbacks have no other way to reach the
	 * request.
	 */
	private ConnectorRequest responseWriter;

	public String describe() {
		return "<rsb:info desc='Deletes a given entity in MSCRM.'>" + connectionInputDefs
			+ "<input name='entityset' desc='The entity set to delete from.' required='true' />"
			+ "<input name='id' desc='Id or guid of the item that is being deleted.' required='true' />"
			+ "<output name='id' desc='Id of the entity.' /></rsb:info>";
	}

	public void execute(ConnectorRequest responseWriter) throws ConnectorException {
		this.responseWriter = responseWriter;
		// Comes first, because the steps below read the inherited authRealm, connectionProperties
		// and useSoapAction.
		initAuthentication(responseWriter);
		String id = responseWriter.getAttribute(CrmConstants.ID);
		// A missing id fails before any network call is made.
		if (StringUtil.isNullOrEmpty(id))
			throw CrmFaultFactory.formatTagged("CoreException", "The Id attribute is null or empty", new Object[0]);
		String serviceUrl = buildServiceUrl(authRealm);
		// Both values are XML-escaped before going into the template, so characters such as < or &
		// cannot break the body.
		String body = String.format(DELETE_BODY_FORMAT,
			StringUtil.escapeXml(normalizeEntitySet(responseWriter.getAttribute(CrmConstants.ENTITY_SET))), StringUtil.escapeXml(id));
		// With a SOAP action the body alone is sent through executeRequest. Otherwise the envelope
		// start from buildSoapEnvelope is put in front here, and the body's own closing tags
		// complete it.
		if (useSoapAction)
			initXmlParser(executeRequest(connectionProperties, serviceUrl, buildSoapAction("Delete", false), body));
		else
			initXmlParser(postEnvelope(connectionProperties, null, serviceUrl, buildSoapEnvelope(responseWriter.getAttribute(CrmConstants.HEADER_INPUT), "Delete", serviceUrl, false) + body));
	}

	@Override
	public void processEnd(String input, String xmlns, String tag, boolean isAttribute) {
		try {
			// pathBuffer holds the element path of the tag now closing. Lower-casing makes the
			// match ignore the server's case, so /Envelope/Body/DeleteResponse matches.
			if (pathBuffer.toString().toLowerCase().equals("/envelope/body/deleteresponse")) {
				// The id written out is the one from the request, not one read from the response.
				responseWriter.setOutput(CrmConstants.ID, responseWriter.getAttribute(CrmConstants.ID));
				responseWriter.setOutput("success", "true");
				responseWriter.pushOutput();
			}
			// The base class still processes every end tag, including the one that matched.
			super.processEnd(input, xmlns, tag, isAttribute);
		} catch (Exception ex) {
			// Only the first error is kept; later failures leave errorMessage unchanged, and
			// nothing is thrown out of the callback.
			if (StringUtil.isNullOrEmpty(errorMessage))
				errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[] { StringUtil.describeException(ex) });
		}
	}
}
