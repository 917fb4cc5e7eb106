/*
 * Works out the security token service address in two ways. resolve stores it in stsUrl: fixed
 * addresses for the online versions with no request needed, otherwise the address fetchStsUrl
 * reads through the organisation service URL built from the connection's URL and organisation
 * name. execute answers GetSTSUrl from the stsurl setting of a fresh copy of the connection
 * properties.
 */
package ValviTec;

/**
 * Finds the security token service URL of a connection: the Live ID or Office 365 service for the
 * online versions, else (claims-based IFD) the ADFS endpoint named in the organisation service
 * WSDL. As the GetSTSUrl operation it gives the URL the connection's settings resolve to.
 */
class StsUrlResolver extends SoapRequestBuilder implements ResponseHandler
{
   /**
    * Stays empty until resolve runs.
    */
   public String stsUrl = "";

   public String describe() {
      return "<rsb:info desc='Gets the address for the security token service.'><output name='stsurl' desc='The address for the security token service.' /></rsb:info>";
   }

   public void execute(ConnectorRequest request) throws ConnectorException {
      initAuthentication(request);
      AttributeMetadata config = new AttributeMetadata();
      CrmConnectionConfig.copyConnectionProperties(request, connectionProperties, config, UrlUtils.resolveServiceType(connectionProperties));
      // An empty stsurl raises the GetStsUrlUnsupported fault rather than producing an empty
      // output.
      if (StringUtil.isNullOrEmpty(config.get("stsurl")))
         throw CrmFaultFactory.formatTagged("CoreException", CrmFaultFactory.GetStsUrlUnsupported, new Object[0]);
      request.setOutput("stsurl", config.get("stsurl"));
      request.pushOutput();
   }

   public void resolve(ConnectorRequest request, AttributeMetadata config) throws ConnectorException {
      // Any crmversion other than the three online ones, null included, takes the WSDL lookup
      // path.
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
