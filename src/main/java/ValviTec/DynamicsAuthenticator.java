/*
 * Obtains a security token for an organization service. execute checks the URL, user and password
 * attributes, derives the organization realm, then hands off to readSettings, which finds the
 * token service address and calls applyCredentials to post a token request there. The resulting
 * token, secret and id are stored in inherited fields and then published as outputs on the
 * request. initAuthentication runs first, and authRealm must be set before readSettings, because
 * both the service lookup and the request target use it.
 */
package ValviTec;

public class DynamicsAuthenticator extends UrlUtils implements ResponseHandler
{
  public void execute(ConnectorRequest settings) throws ConnectorException {
    initAuthentication(settings);
    
    String url = settings.getAttribute(CrmConstants.URL);
    if (StringUtil.isNullOrEmpty(url)) {
      throw CrmFaultFactory.formatTagged("CoreException", "The URL attribute is null or empty.", new Object[0]);
    }
    
    authRealm = 
      buildOrganizationUrl(UrlUtils.resolveOrganizationName(settings.getAttribute(CrmConstants.URL), settings.getAttribute(CrmConstants.ORGANIZATION_NAME)), url);
    
    String username = settings.getAttribute(CrmConstants.USER);
    String password = settings.getAttribute(CrmConstants.PASSWORD);
    if (StringUtil.isNullOrEmpty(username)) {
      throw CrmFaultFactory.formatTagged("CoreException", "The user attribute is null or empty", new Object[0]);
    }
    
    if (StringUtil.isNullOrEmpty(password)) {
      throw CrmFaultFactory.formatTagged("CoreException", "The password attribute is null or empty", new Object[0]);
    }
    
    // Takes the second entry of the array that parseVersions returns as the token service version.
    stsVersion = parseVersions()[1];
    readSettings(connectionProperties, username, password);
    
    // serviceEndpoint is not assigned in this class; whatever value the inherited field holds is
    // published.
    settings.setOutput(CrmConstants.SERVICE_ENDPOINT, serviceEndpoint);
    settings.setOutput(CrmConstants.BINARY_SECRET, binarySecret);
    
    settings.setOutput(CrmConstants.STS_VERSION, stsVersion);
    settings.setOutput(CrmConstants.SECURITY_TOKEN, securityToken);
    settings.setOutput(CrmConstants.TOKEN_ID, tokenId);
    
    settings.pushOutput();
  }
  
  /**
   * Maps a URL containing one of the three listed online hosts (case-insensitive) to that host's
   * disco. counterpart and appends the fixed discovery service path. Any other URL keeps its own
   * base, so a local server URL just gains the path.
   */
  private String discoveryUrl(String url) {
    String disco2012 = url;
    if (url.toLowerCase().indexOf("crm.dynamics.com") != -1) {
      disco2012 = "https://disco.crm.dynamics.com";
    } else if (url.toLowerCase().indexOf("crm4.dynamics.com") != -1) {
      disco2012 = "https://disco.crm4.dynamics.com";
    } else if (url.toLowerCase().indexOf("crm5.dynamics.com") != -1) {
      disco2012 = "https://disco.crm5.dynamics.com";
    } else {
      return url + "/XRMServices/2011/Discovery.svc";
    }
    
    return disco2012 + "/XRMServices/2011/Discovery.svc";
  }
  
  private void readSettings(AttributeMetadata settings, String username, String password) throws ConnectorException {
    // A configured STS URL in the connection properties takes precedence over the lookup below.
    stsUrl = settings.get(CrmConstants.STS_URL);
    
    // Look the STS address up from the service when it is not configured
    if (StringUtil.isNullOrEmpty(stsUrl)) {
      String rootServiceUrl = SoapRequestBuilder.buildServiceUrl(authRealm);
      stsUrl = SoapRequestBuilder.fetchStsUrl(settings, rootServiceUrl);
    }
    
    applyCredentials(username, password);
  }
  
  /**
   * Builds the token request for stsUrl, applying to the discovery URL (online: to the URN of the
   * online host), posts it to stsUrl, and copies the token, secret and id from the parsed response
   * (online: the encrypted token, as parseSecurityToken reads it).
   */
  private void applyCredentials(String username, String password) throws ConnectorException {
    SecurityTokenRequest tokenAccess = new SecurityTokenRequest();
    String assertion = tokenAccess.buildRequest(username, password, usesLiveIdAuth ? getUrnAddress(authRealm) : discoveryUrl(authRealm), stsUrl, false);
    String response = postEnvelope(connectionProperties, null, stsUrl, assertion);
    tokenAccess.parseResponse(response, false);
    securityToken = tokenAccess.securityToken;
    if (usesLiveIdAuth) {
      parseSecurityToken(response);
    }
    binarySecret = tokenAccess.binarySecret;
    tokenId = tokenAccess.tokenId;
  }
}
