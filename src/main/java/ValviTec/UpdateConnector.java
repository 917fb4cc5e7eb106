/*
 * Sends a SOAP Update request that changes one entity and turns the reply into connector output.
 * execute stores the request, sets up authentication, and then builds the body from the entity
 * set, id, primary key and property inputs before posting it. The text returned by postEnvelope is
 * handed to initXmlParser. processEnd passes each element path to handlePath, which outputs the id
 * and success "true" on an update response, or success "false" on a fault when no update response
 * was seen.
 */
package ValviTec;

/**
 * Updates an entity in MSCRM through the SOAP Update call.
 */
public class UpdateConnector extends CrmSoapRequestBuilder implements ResponseHandler {
    // global connector attributes
    private ConnectorRequest request;
    // response elements that need to be tracked
    private boolean updateResponseSeen = false;
    /**
     * Format arguments: 1 entity type, 2 pre-built property XML, 3 key element name, 4 id. For
     * example, type "account", key "accountid" and id "42" give <web:accountid>42</web:accountid>
     * followed by the properties.
     */
    private static String bodyTemplate =
            "\n   <soap:Body>" +
                    "\n      <web:Update>" +
                    "\n         <web:entity xsi:type=\"web:%1$s\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
                    "\n            <web:%3$s>%4$s</web:%3$s>%2$s" +
                    "\n         </web:entity>" +
                    "\n      </web:Update>" +
                    "\n   </soap:Body>" +
                    "\n</soap:Envelope>";

    /**
     * Returns the xml of this connector.
     *
     * @return the xml.
     */
    public String describe() {
        // Returns a fixed description of the inputs and output; connectionInputDefs supplies the
        // shared connection inputs.
        StringBuffer sb = new StringBuffer();

        sb.append("<rsb:info                    desc='Updates a given entity in MSCRM.'>");
        sb.append(connectionInputDefs);
        sb.append("<input name='entityset'      desc='The entity set to add to.' required='true' />");
        sb.append("<input name='id'             desc='Id or guid of the item that is being updated.' required='true' />");
        sb.append("<input name='primarykey'     desc='The primary key name for MSCRM V4.0' />");
        sb.append("<input name='propertyname#'  desc='The name of a property to insert.' />");
        sb.append("<input name='propertyvalue#' desc='The value of the property to insert. Use the index# to match the name and data.' />");
        sb.append("<input name='propertytype#'  desc='The type of property you are inserting. For example, Edm.String.' />");
        sb.append("<input name='timeout'           desc='Timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' />");
        sb.append("<input name='proxy_server'      desc='IP Address or host name of the proxy server used for the request.' source='proxy_server' /><input name='proxy_auto'        desc='Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' /><input name='proxy_port'        desc='Port number of the proxy server.' source='proxy_port' /><input name='proxy_user'        desc='User ID used to authenticate with the proxy server.' source='proxy_user' /><input name='proxy_password'    desc='Password used to authenticate with the proxy server.' source='proxy_password' /><input name='proxy_authscheme'  desc='The proxy server&apos;s authentication scheme.'  values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' /><input name='proxy_authtoken'   desc='The proxy authentication token.' /><input name='proxy_ssltype'     desc='The proxy server&apos;s SSL type.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>");
        sb.append("<input name='firewall_server'   desc='IP Address or host name of the firewall.' source='firewall_host' /><input name='firewall_port'     desc='Port number of the firewall.' source='firewall_port' /><input name='firewall_user'     desc='User ID used to authenticate with the firewall.' source='firewall_user' /><input name='firewall_password' desc='Password used to authenticate with the firewall.' source='firewall_password' /><input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>");
        sb.append("<input name='logfile'           desc='The connector will log the exchange/transferred data to this file.'/>");
        sb.append("");
        sb.append("<output name='id'            desc='Id of the entity.' />");
        sb.append("</rsb:info>");
        return sb.toString();
    }

    /**
     * Executes the update connector.
     */
    public void execute(ConnectorRequest req) throws ConnectorException {
        // Kept in a field because handlePath writes the outputs to it later.
        this.request = req;
        initAuthentication(request);
        buildUpdateRequest(request);
    }

    protected void buildUpdateRequest(ConnectorRequest request)
            throws ConnectorException {
        // A missing or empty id stops the call before anything is sent.
        String id = request.getAttribute(CrmConstants.ID);
        if (StringUtil.isNullOrEmpty(id))
            throw CrmFaultFactory.formatTagged("CoreException", "The Id attribute is null or empty", new Object[0]);

        String url = endpointUrl(authRealm, "Update");

        // The update type is what Entity you are updating
        String type = normalizeEntitySet(request.getAttribute(CrmConstants.ENTITY_SET));

        // update the properties
        String properties = buildAttributes(request);

        // Get the 'update entity' portion of the request
        String entity = buildUpdateEntity(request, type, properties, id);

        // Build the soap part
        String xml = postEnvelope(connectionProperties, null, url, buildHeader(request
                .getAttribute(CrmConstants.HEADER_INPUT)) + entity);

        initXmlParser(xml);
    }

    /**
     * Builds the SOAP body. The primary key input is required, and its lower-cased name becomes
     * the element that carries the id. Entity type, key and id are XML-escaped, while the
     * properties are inserted as given.
     */
    private String buildUpdateEntity(ConnectorRequest req, String update, String properties, String id) throws ConnectorException {
        // The primary key is required for the update call
        String key = req.getAttribute(CrmConstants.PRIMARY_KEY);
        if (StringUtil.isNullOrEmpty(key))
            throw CrmFaultFactory.formatTagged("CoreException", "The primary key of the table should be set in MSCRM 4.0.", new Object[0]);
        return String.format(bodyTemplate, HtmlUtil.escapeXml(update), properties,
                HtmlUtil.escapeXml(key.toLowerCase()), HtmlUtil.escapeXml(id));
    }

    /**
     * Called to process an individual part of the XML document.
     */
    @Override
    public void processEnd(String tag, String name, String value, boolean endTag) {
        // handlePath runs with the inherited path, element name and text buffers before the base
        // class handles the end tag. Any exception is swallowed, and only the first one is
        // recorded, because an existing errorMessage is kept.
        try {
            // Check for errors in the response element
            handlePath(pathBuffer.toString(),
                    currentElementName, textBuffer.toString());

            super.processEnd(tag, name, value, endTag);
        } catch (Exception e) {// swallow exception
            if (StringUtil.isNullOrEmpty(this.errorMessage)) {
                this.errorMessage = StringUtil.format(
                        "The XML could not be parsed: {0}",
                        new String[]{StringUtil.describeException(e)});
            }
        }
    }

    /**
     * Checks a single tag for specific path/action
     */
    protected void handlePath(String path, String name, String value)
            throws ConnectorException {
        // The path is compared lower-cased, so "/Envelope/Body/UpdateResponse" matches; FAULT_PATH
        // matches only if it is itself lower case.
        if (path.toLowerCase().equals("/envelope/body/updateresponse")) {
            updateResponseSeen = true;

            // Return the id that was updated
            request.setOutput(CrmConstants.ID, request.getAttribute(CrmConstants.ID));
            request.setOutput("success", "true");
            // pushOutput is reached only on the update response, so a fault sets success "false"
            // without pushing an output row.
            request.pushOutput();
        } else if (path.toLowerCase().equals(CrmConstants.FAULT_PATH)
                && !updateResponseSeen) {
            request.setOutput("success", "false");
        }
    }
}
