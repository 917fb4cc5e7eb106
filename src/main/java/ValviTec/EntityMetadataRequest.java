package ValviTec;

/**
 * Reads the attribute metadata of one entity from the 4.0 metadata service (Execute with a
 * RetrieveEntityRequest for the request's entity set) and returns the response XML, which
 * describeEntity turns into column types.
 */
class EntityMetadataRequest extends CrmSoapRequestBuilder
{
   private static String bodyTemplate = "\n   <soap:Body>"
      + "\n      <Execute xmlns=\"http://schemas.microsoft.com/crm/2007/WebServices\">"
      + "\n         <Request xsi:type=\"RetrieveEntityRequest\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
      + "\n            <MetadataId>00000000-0000-0000-0000-000000000000</MetadataId>"
      + "\n            <EntityItems>IncludeAttributes</EntityItems>"
      + "\n            <LogicalName>%1$s</LogicalName>"
      + "\n            <RetrieveAsIfPublished>false</RetrieveAsIfPublished>"
      + "\n         </Request>"
      + "\n      </Execute>"
      + "\n   </soap:Body>"
      + "\n</soap:Envelope>";

   public String retrieve(ConnectorRequest request) throws ConnectorException {
      initAuthentication(request);
      String url = endpointUrl(authRealm, "DescribeEntity");
      String body = String.format(bodyTemplate, StringUtil.escapeXml(normalizeEntitySet(request.getAttribute(CrmConstants.ENTITY_SET))));
      return postEnvelope(connectionProperties, null, url, buildHeader(request.getAttribute(CrmConstants.HEADER_INPUT)) + body);
   }
}
