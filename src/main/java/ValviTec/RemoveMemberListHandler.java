/*
 * Sends the RemoveMemberList request through the Execute operation, placing the ids in a parameter
 * collection of two guid-typed key-value pairs. sendRequest posts it in one of two ways, chosen by
 * useSoapAction, and in both the reply goes to initXmlParser for reading.
 */
package ValviTec;

/**
 * Removes a member from a list using the CRM 2011 SOAP web service: the ids are read as
 * AddMemberListHandler reads them (listid_id and entityid_id, the parts of the listmember key).
 */
public class RemoveMemberListHandler extends AddMemberListHandler
{
    /** %1$s the list id, %2$s the entity id. */
    private static String REMOVE_MEMBER_TEMPLATE = "\n  <soap:Body>\n"
        + "    <Execute xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
        + "      <request i:type=\"b:RemoveMemberListRequest\" xmlns:a=\"http://schemas.microsoft.com/xrm/2011/Contracts\" xmlns:b=\"http://schemas.microsoft.com/crm/2011/Contracts\">\n"
        + "        <a:Parameters xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\">\n"
        + "          <a:KeyValuePairOfstringanyType><c:key>ListId</c:key><c:value i:type=\"d:guid\" xmlns:d=\"http://schemas.microsoft.com/2003/10/Serialization/\">%1$s</c:value></a:KeyValuePairOfstringanyType>\n"
        + "          <a:KeyValuePairOfstringanyType><c:key>EntityId</c:key><c:value i:type=\"d:guid\" xmlns:d=\"http://schemas.microsoft.com/2003/10/Serialization/\">%2$s</c:value></a:KeyValuePairOfstringanyType>\n"
        + "        </a:Parameters>\n        <a:RequestId i:nil=\"true\" />\n        <a:RequestName>RemoveMemberList</a:RequestName>\n"
        + "      </request>\n    </Execute>\n  </soap:Body>\n</soap:Envelope>";

    @Override
    protected void sendRequest(ConnectorRequest context, String listid, String entityid) throws ConnectorException
    {
        String url = buildServiceUrl(authRealm);
        // Both ids are XML-escaped before formatting, so an & or < in either id cannot change the
        // structure of the request.
        String xml = String.format(REMOVE_MEMBER_TEMPLATE, StringUtil.escapeXml(listid), StringUtil.escapeXml(entityid));
        // With the SOAP action flag set, only the body goes to executeRequest. Otherwise
        // buildSoapEnvelope builds the start of the envelope from the request's header attribute,
        // and the body, which closes the Envelope element, is appended.
        if (useSoapAction)
            initXmlParser(executeRequest(connectionProperties, url, buildSoapAction("Execute", false), xml));
        else
            initXmlParser(postEnvelope(connectionProperties, null, url, buildSoapEnvelope(context.getAttribute(CrmConstants.HEADER_ATTRIBUTE), "Execute", url, false) + xml));
    }
}
