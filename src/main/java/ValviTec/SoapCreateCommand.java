/*
 * Creates an entity with a SOAP Create call and turns the reply into success and id outputs.
 * execute stores the request context, sets up authentication and builds the body from
 * ENVELOPE_TEMPLATE; postEnvelope sends it, and its reply goes to initXmlParser. During parsing,
 * processEnd passes each finished element to handleElement, which reads the stored context and the
 * createResponseSeen flag. The context must therefore be set before any element is handled.
 */
package ValviTec;

public class SoapCreateCommand extends CrmSoapRequestBuilder implements ResponseHandler {

    private ConnectorRequest context;
    /**
     * Set once a CreateResult element is seen, so the end-of-response path does not also report
     * success=false.
     */
    private boolean createResponseSeen = false;
    /**
     * %1$s takes the normalized entity set name as the xsi:type and %2$s takes the property XML.
     * The text from buildHeader is placed before this body.
     */
    private static String ENVELOPE_TEMPLATE = "\n" +
            "   <soap:Body>\n" +
            "      <web:Create>\n" +
            "         <web:entity xsi:type=\"web:%1$s\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
            "%2$s\n" +
            "         </web:entity>\n" +
            "      </web:Create>\n" +
            "   </soap:Body>\n" +
            "</soap:Envelope>";

    public String describe() {
        StringBuffer sb = new StringBuffer();
        sb.append("<rsb:info                     desc='Adds a given entity.'>");

        // The shared connection inputs come before the command-specific inputs.
        sb.append(connectionInputDefs);

        sb.append("<input name='entityset'       desc='The entity set to add to.' required='true' />");
        sb.append("<input name='newid'           desc='The new key id of record.' />");
        sb.append("<input name='propertyname#'   desc='The name of a property to insert.' />");
        sb.append(
                "<input name='propertyvalue#'  desc='The value of the property to insert. Use the index# to match the name and data.' />");
        sb.append("<input name='propertytype#'   desc='The type of property you are inserting. For example, Edm.String.' />");
        sb.append(
                "<input name='timeout'           desc='Timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' />");
        sb.append("<input name='proxy_server'      desc='IP Address or host name of the proxy server used for the request.' source='proxy_server' /><input name='proxy_auto'        desc='Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' /><input name='proxy_port'        desc='Port number of the proxy server.' source='proxy_port' /><input name='proxy_user'        desc='User ID used to authenticate with the proxy server.' source='proxy_user' /><input name='proxy_password'    desc='Password used to authenticate with the proxy server.' source='proxy_password' /><input name='proxy_authscheme'  desc='The proxy server&apos;s authentication scheme.'  values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' /><input name='proxy_authtoken'   desc='The proxy authentication token.' /><input name='proxy_ssltype'     desc='The proxy server&apos;s SSL type.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>");
        sb.append("<input name='firewall_server'   desc='IP Address or host name of the firewall.' source='firewall_host' /><input name='firewall_port'     desc='Port number of the firewall.' source='firewall_port' /><input name='firewall_user'     desc='User ID used to authenticate with the firewall.' source='firewall_user' /><input name='firewall_password' desc='Password used to authenticate with the firewall.' source='firewall_password' /><input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>");
        sb.append("");


        sb.append("<output name='success'  desc='Whether or not the entity was deleted.' />");
        sb.append("<output name='id'       desc='Id of the new entity.' />");

        sb.append("</rsb:info>");
        return sb.toString();
    }

    /// <summary>
    /// Executes the command for the specified connection.
    /// </summary>
    /// <param name="context"></param>
    public void execute(ConnectorRequest context) throws ConnectorException {
        // handleElement writes its outputs to this stored context while the reply is parsed.
        this.context = context;

        // This runs before buildRequest, which reads authRealm to build the endpoint URL.
        initAuthentication(context);

        buildRequest(context);

    }

    /// <summary>
    /// Add the entity to the entity set.
    /// </summary>
    /// <param name="context"></param>
    private void buildRequest(ConnectorRequest context)
            throws ConnectorException
    {
        // Add the entity to the entity set.
        String uri = endpointUrl(authRealm, "Create");

        String entityData = String.format(ENVELOPE_TEMPLATE,
                normalizeEntitySet(context.getAttribute(CrmConstants.ENTITY_SET)), buildAttributes(context));

        // Create the whole envelope
        initXmlParser(postEnvelope(connectionProperties, null, uri, buildHeader(context.getAttribute(CrmConstants.REQUEST_HEADER)) + entityData));

    }

    @Override
    public void processEnd(String rowseparator, String colSeparator, String nullValue, boolean headersFirst) {
        try {
            // The element that has just ended is handled before the base processEnd runs, using
            // the collected path, element name and text.
            handleElement(pathBuffer.toString(), currentElementName, textBuffer.toString());

            super.processEnd(rowseparator, colSeparator, nullValue, headersFirst);
        }
        catch (Exception ex) {
            // An existing errorMessage is kept; only when none is set does the exception's
            // description become the message.
            if (StringUtil.isNullOrEmpty(errorMessage)) {
                errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[] {
                        StringUtil.describeException(ex)
                });
            }
        }
    }

    protected void handleElement(String elementPath, String record, String elementValue) throws ConnectorException {
        //only set the connection status if this is the element we are looking for
        if (elementPath.toLowerCase().equals("/envelope/body/createresponse/createresult")) {
            createResponseSeen = true;
            context.setOutput("success", "true");
            context.setOutput(CrmConstants.OUTPUT_ID, elementValue);
            context.pushOutput();
        }
        else if (elementPath.toLowerCase().equals(CrmConstants.RESPONSE_END_PATH) && !createResponseSeen) {
            context.setOutput("success", "false");
            context.pushOutput();
        }
    }
}
