package ValviTec;

/**
 * Adds a member to a list using the CRM SOAP web service.
 */
public class AddMemberListHandler extends SoapRequestBuilder implements ResponseHandler
{
    /** The command context */
    private ConnectorRequest context;
    /**
     * Set when an ExecuteResponse element closes, so the later response end path does not also
     * record failure.
     */
    private boolean responseReceived = false;

    /** The XML template that is used to add a member to a list */
    private static String ADD_MEMBER_TEMPLATE = new StringBuilder()
            .append("\n")
            .append("  <soap:Body>\n")
            .append("    <Execute xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">\n")
            .append("      <request i:type=\"b:AddMemberListRequest\" xmlns:a=\"http://schemas.microsoft.com/xrm/2011/Contracts\" xmlns:b=\"http://schemas.microsoft.com/crm/2011/Contracts\">\n")
            .append("        <a:Parameters xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\">\n")
            .append("          <a:KeyValuePairOfstringanyType>\n")
            .append("            <c:key>ListId</c:key>\n")
            .append("            <c:value i:type=\"d:guid\" xmlns:d=\"http://schemas.microsoft.com/2003/10/Serialization/\">%1$s</c:value>\n")
            .append("          </a:KeyValuePairOfstringanyType>\n")
            .append("          <a:KeyValuePairOfstringanyType>\n")
            .append("            <c:key>EntityId</c:key>\n")
            .append("            <c:value i:type=\"d:guid\" xmlns:d=\"http://schemas.microsoft.com/2003/10/Serialization/\">%2$s</c:value>\n")
            .append("          </a:KeyValuePairOfstringanyType>\n")
            .append("        </a:Parameters>\n")
            .append("        <a:RequestId i:nil=\"true\" />\n")
            .append("        <a:RequestName>AddMemberList</a:RequestName>\n")
            .append("      </request>\n")
            .append("    </Execute>\n")
            .append("  </soap:Body>\n")
            .append("</soap:Envelope>")
            .toString();

    /**
     * Describes the stored procedure
     */
    public String describe()
    {
        // baseInputTags goes first so the shared inputs come before the inputs for this call.
        StringBuffer query = new StringBuffer();
        query.append("<rsb:info                    "
                     + "desc='Add memberlist in list.'"
                     + ">"); // end rss-info element
        query.append(connectionInputDefs);
        //descriptor values specific to this call:
        query.append("<input name='listid'         desc='listid' />");
        query.append("<input name='entityid'       desc='entityid' />");
        query.append("<input name='timeout'           desc='Timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' />");
        query.append("<input name='proxy_server'      desc='IP Address or host name of the proxy server used for the request.' source='proxy_server' /><input name='proxy_auto'        desc='Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' /><input name='proxy_port'        desc='Port number of the proxy server.' source='proxy_port' /><input name='proxy_user'        desc='User ID used to authenticate with the proxy server.' source='proxy_user' /><input name='proxy_password'    desc='Password used to authenticate with the proxy server.' source='proxy_password' /><input name='proxy_authscheme'  desc='The proxy server&apos;s authentication scheme.'  values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' /><input name='proxy_authtoken'   desc='The proxy authentication token.' /><input name='proxy_ssltype'     desc='The proxy server&apos;s SSL type.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>");
        query.append("<input name='firewall_server'   desc='IP Address or host name of the firewall.' source='firewall_host' /><input name='firewall_port'     desc='Port number of the firewall.' source='firewall_port' /><input name='firewall_user'     desc='User ID used to authenticate with the firewall.' source='firewall_user' /><input name='firewall_password' desc='Password used to authenticate with the firewall.' source='firewall_password' /><input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>");
        query.append("<input name='logfile'           desc='The connector will log the exchange/transferred data to this file.'/>");
        query.append("");  //no returns for this proc
        query.append("</rsb:info>");
        return query.toString();
    }

    /**
     * Adds a member to a list using a web service endpoint.
     * @param context The command context object.
     */
    public void execute(ConnectorRequest context) throws ConnectorException
    {
        // Store the context
        this.context = context;
        // Sets up/clears the base state of the connector
        initAuthentication(context);
        // Names and values are paired by index. Names match case-insensitively, and a later
        // duplicate overwrites an earlier one.
        int ParameterCount = context.getCount("propertyname");
        // The defaults are empty so that a name missing from the context fails the checks below.
        String listid_ID = "";
        String entityid_ID = "";
        // Loop through all of the attributes in the context
        for (int i = 0; i < ParameterCount; i++)
        {

            // Set/overwrite any existing values
            if (context.getValue("propertyname", i).toLowerCase().equals("listid_id"))
                listid_ID = context.getValue("propertyvalue", i);

            else if (context.getValue("propertyname", i).toLowerCase().equals("entityid_id"))
                entityid_ID = context.getValue("propertyvalue", i);

        }

        // Throw an exception if an id is null or empty
        if (StringUtil.isNullOrEmpty(listid_ID))
            throw CrmFaultFactory.formatTagged(
                    "AddMemberListException", "The ListId_Id is null or empty", new Object[0]);

        // The list id is checked first, so when both ids are missing only the list error is
        // reported.
        if (StringUtil.isNullOrEmpty(entityid_ID))
            throw CrmFaultFactory.formatTagged(
                    "AddMemberListExceptionn", "The EntityId is null or empty.", new Object[0]);

        // Send the request
        sendRequest(context, listid_ID, entityid_ID);

    }

    /**
     * Sends the AddMemberList request for the given list and entity.
     * @param context the command context
     * @param listid the list id
     * @param entityid the entity id
     * @throws ConnectorException
     */
    protected void sendRequest(ConnectorRequest context, String listid,  String entityid)
    throws ConnectorException
    {
        String url = buildServiceUrl(authRealm);
        // The template holds only the body and the closing envelope tag. %1$s takes the list id
        // and %2$s the entity id. A % inside an id is harmless, because String.format interprets
        // only the template.
        String xml = String.format(ADD_MEMBER_TEMPLATE,
                                   escapeXml(listid),
                                   escapeXml(entityid)
                                  );
        // The SOAPAction branch sends the body template without adding an envelope header here.
        if (useSoapAction)
        {
            initXmlParser(executeRequest(connectionProperties,
                                                                url,
                                                                buildSoapAction("Execute", false),
                                                                xml));
        }
        else
        {
            // The envelope opening built from the header attribute is prepended here, and the
            // template supplies the closing tag.
            initXmlParser(postEnvelope(connectionProperties,
                                                        null,
                                                        url,
                                                        buildSoapEnvelope(context.getAttribute(CrmConstants.HEADER_ATTRIBUTE), "Execute", url, false) + xml));
        }
    }

    /** Escapes XML special characters in a value inserted into the template */
    private static String escapeXml(String value)
    {
        // & must be replaced first, or the entities from later replacements would be escaped
        // again: "<" would become "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;").replace("'", "&apos;");
    }

    @Override
    public void processEnd(String uri, String tagName, String name, boolean useXsd)
    {
        // Exceptions are caught so that XML parsing continues. The failure appears only through
        // errorMessage.
        try
        {
            // Handle the element that just ended
            endElement(pathBuffer.toString(), currentElementName, textBuffer.toString());
            // endElement runs before the base handler, so it sees the path, name and text of the
            // tag that just closed.
            super.processEnd(uri, tagName, name, useXsd);
        }
        catch (Exception e)
        {
            // Set a useful error message
            if (StringUtil.isNullOrEmpty(errorMessage))
            {
                // Only the first error is kept. Later failures leave an existing message in place.
                errorMessage = StringUtil.format(
                     "The XML could not be parsed: {0}",
                     new String[]{StringUtil.describeException(e)});
            }
        }
    }

    /**
     * Called when an XML element closes
     * @param uri the element path
     * @param localName the element name
     * @param qName the element text
     * @throws ConnectorException thrown if the result cannot be written
     */
    protected void endElement(String uri, String localName, String qName) throws ConnectorException
    {

        // The path is lowercased before comparing, so this literal and RESPONSE_END_PATH must be
        // lowercase.
        if (uri.toLowerCase().equals("/envelope/body/executeresponse"))
        {
            responseReceived = true;
            context.setOutput("success", "true");
            // One item is pushed for each ExecuteResponse that closes.
            context.pushOutput();
        }
        else if (uri.toLowerCase().equals(CrmConstants.RESPONSE_END_PATH) &&
                 !responseReceived)
        {
            // This is reached only when no ExecuteResponse was seen. success is set to false, but
            // no item is pushed.
            context.setOutput("success", "false");
        }
    }
}
