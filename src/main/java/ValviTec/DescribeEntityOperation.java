/*
 * Builds the RetrieveEntity request for one entity, sends it, and returns the raw response text
 * for the caller to parse. The template's %1$s is filled with the normalized, XML-escaped entity
 * set name. Everything else in the template is fixed, asking for attributes only with
 * RetrieveAsIfPublished false. useSoapAction chooses which of two ways the request goes out.
 */
package ValviTec;

/**
 * Reads the attribute metadata of one entity from the 2011 organisation service (Execute with a
 * RetrieveEntityRequest, attributes included, for the request's entity set) and returns the
 * response XML, which fetchEntityMetadata turns into column types.
 */
class DescribeEntityOperation extends SoapRequestBuilder
{
   /**
    * The template begins at soap:Body and ends by closing the envelope, so it is added after
    * whatever envelope start the sending path supplies.
    */
   private static String bodyTemplate = "\n  <soap:Body>"
      + "\n    <Execute xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">"
      + "\n      <request i:type=\"a:RetrieveEntityRequest\" xmlns:a=\"http://schemas.microsoft.com/xrm/2011/Contracts\">"
      + "\n        <a:Parameters xmlns:b=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\">"
      + "\n          <a:KeyValuePairOfstringanyType><b:key>EntityFilters</b:key><b:value i:type=\"c:EntityFilters\" xmlns:c=\"http://schemas.microsoft.com/xrm/2011/Metadata\">Attributes</b:value></a:KeyValuePairOfstringanyType>"
      + "\n          <a:KeyValuePairOfstringanyType><b:key>MetadataId</b:key><b:value i:type=\"c:guid\" xmlns:c=\"http://schemas.microsoft.com/2003/10/Serialization/\">00000000-0000-0000-0000-000000000000</b:value></a:KeyValuePairOfstringanyType>"
      + "\n          <a:KeyValuePairOfstringanyType><b:key>RetrieveAsIfPublished</b:key><b:value i:type=\"c:boolean\" xmlns:c=\"http://www.w3.org/2001/XMLSchema\">false</b:value></a:KeyValuePairOfstringanyType>"
      + "\n          <a:KeyValuePairOfstringanyType><b:key>LogicalName</b:key><b:value i:type=\"c:string\" xmlns:c=\"http://www.w3.org/2001/XMLSchema\">%1$s</b:value></a:KeyValuePairOfstringanyType>"
      + "\n        </a:Parameters>"
      + "\n        <a:RequestId i:nil=\"true\"/>"
      + "\n        <a:RequestName>RetrieveEntity</a:RequestName>"
      + "\n      </request>"
      + "\n    </Execute>"
      + "\n  </soap:Body>"
      + "\n</soap:Envelope>";

   public String buildRequest(ConnectorRequest request) throws ConnectorException {
      // Must run before buildServiceUrl and the send, which use the inherited authRealm,
      // connectionProperties and useSoapAction.
      initAuthentication(request);
      String url = buildServiceUrl(authRealm);
      // Escaping stops characters such as & or < in the name from breaking the XML.
      String body = String.format(bodyTemplate, StringUtil.escapeXml(normalizeEntitySet(request.getAttribute(CrmConstants.ENTITY_SET))));
      if (useSoapAction) {
         // With a SOAP action only the body is passed, and executeRequest sends it under the
         // "Execute" action.
         return executeRequest(connectionProperties, url, buildSoapAction("Execute", false), body);
      }
      // Otherwise the envelope start from buildSoapEnvelope, with any header input the request
      // carries, is joined to the body before posting.
      return postEnvelope(connectionProperties, null, url, buildSoapEnvelope(request.getAttribute(CrmConstants.HEADER_INPUT), "Execute", url, false) + body);
   }
}
