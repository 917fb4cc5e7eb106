package ValviTec;

/**
 * Finds the security token service URL of a connection: the Live ID or Office 365 service for the
 * online versions, else (claims-based IFD) the ADFS endpoint named in the organisation service
 * WSDL.
 */
class StsUrlResolver extends SoapRequestBuilder
{
   public String stsUrl = "";

   public void resolve(ConnectorRequest request, AttributeMetadata config) throws ConnectorException {
      String version = config.get("crmversion");
      if (CrmConnectionConfig.crmOnlineVersion.equals(version) || CrmConnectionConfig.crmOnlineWlidVersion.equals(version)) {
         stsUrl = LIVE_STS_URL;
      }
      else if (CrmConnectionConfig.crmOnlineOffice365Version.equals(version)) {
         stsUrl = MICROSOFT_RST2_URL;
      }
      else {
         String url = config.get(CrmConstants.URL);
         String organizationUrl = UrlUtils.buildOrganizationUrl(UrlUtils.resolveOrganizationName(url, config.get(CrmConstants.ORGANIZATION_NAME)), url);
         stsUrl = fetchStsUrl(config, buildServiceUrl(organizationUrl));
      }
   }
}
