/*
 * Sends the CRM 4.0 AddItemCampaign Execute request. It authenticates, gets the three required
 * values from AddItemCampaignHandler.itemOf, XML-escapes them into the SOAP body and posts the
 * body after the built header. It then reports success. The description comes from the 2011
 * handler, so both classes take the same inputs.
 */
package ValviTec;

/**
 * Adds an item (a list, product or sales literature) to a campaign through the CRM 4.0
 * AddItemCampaignRequest, with the inputs AddItemCampaignHandler reads.
 */
public class AddItemCampaign extends CrmSoapRequestBuilder implements ResponseHandler {
  /** %1$s the campaign id, %2$s the entity id, %3$s the entity name. */
  private static String soapBodyTemplate = "\n  <soap:Body>\n      <Execute xmlns=\"http://schemas.microsoft.com/crm/2007/WebServices\">\n"
      + "         <Request xsi:type=\"AddItemCampaignRequest\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
      + "            <CampaignId>%1$s</CampaignId>\n            <EntityId>%2$s</EntityId>\n            <EntityName>%3$s</EntityName>\n"
      + "         </Request>\n      </Execute>\n   </soap:Body>\n</soap:Envelope>";

  public String describe() {
    return new AddItemCampaignHandler().describe();
  }

  public void execute(ConnectorRequest request) throws ConnectorException {
    initAuthentication(request);
    // itemOf throws before anything is sent when any of the three values is missing.
    String[] item = AddItemCampaignHandler.itemOf(request);
    String body = String.format(soapBodyTemplate, StringUtil.escapeXml(item[0]), StringUtil.escapeXml(item[1]), StringUtil.escapeXml(item[2]));
    postEnvelope(connectionProperties, null, endpointUrl(authRealm, "Execute"), buildHeader(request.getAttribute(CrmConstants.HEADER_INPUT)) + body);
    // success is always "true" once postEnvelope returns without throwing.
    request.setOutput("success", "true");
    request.pushOutput();
  }
}
