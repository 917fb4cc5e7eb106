/*
 * Overrides only sendRequest, so the ids arrive from AddMemberList and this class builds and posts
 * the request. The body is the header taken from the request context followed by the filled
 * template, posted to the Execute endpoint, and the reply is handed to initXmlParser.
 */
package ValviTec;

/**
 * Sends a single CRM 4.0 RemoveMemberListRequest through the Execute operation; the ids are read
 * as AddMemberList reads them (listid_id and entityid_id, the parts of the listmember key).
 */
public class RemoveMemberList extends AddMemberList {
  /** %1$s the list id, %2$s the entity id. */
  private static String soapBodyTemplate = "\n  <soap:Body>\n      <Execute xmlns=\"http://schemas.microsoft.com/crm/2007/WebServices\">\n"
      + "         <Request xsi:type=\"RemoveMemberListRequest\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
      + "            <ListId>%1$s</ListId>\n            <EntityId>%2$s</EntityId>\n"
      + "         </Request>\n      </Execute>\n   </soap:Body>\n</soap:Envelope>";

  @Override
  protected void sendRequest(ConnectorRequest context, String listId, String entityId) throws ConnectorException {
    // Escaping keeps characters such as & or < in an id from breaking the XML.
    String body = String.format(soapBodyTemplate, StringUtil.escapeXml(listId), StringUtil.escapeXml(entityId));
    initXmlParser(postEnvelope(connectionProperties, null, endpointUrl(authRealm, "Execute"), buildHeader(context.getAttribute(CrmConstants.HEADER_INPUT)) + body));
  }
}
