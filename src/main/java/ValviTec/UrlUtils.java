/*
 * Holds connection state and static helpers for a CRM connection. The protected fields carry login
 * and token values for subclasses, and describe returns the info XML of inputs and outputs.
 * resolveServiceType feeds parseVersions, which also sets serviceEndpoint, and parseSecurityToken
 * stores the token from a token-service reply. Other helpers reconcile the organization name with
 * a URL, build the organization URL, pick a region URN from a host, write credentials to a new
 * file and draw random characters from a pool.
 */
package ValviTec;

import java.util.Random;

/**
 * The string fields start empty except securityToken, which stays null until parseSecurityToken
 * sets it.
 */
public abstract class UrlUtils extends CrmConnection {
    protected String rsbInfoXml = "";
    protected String password = "";
    protected String securityToken;
    protected String serverUrl = "";
    protected String organizationName = "";
    protected String domain = "";
    protected String serviceUrl = "";
    protected String stsUrl = "", stsVersion = "", serviceEndpoint = "", binarySecret = "", tokenId = "";
    /**
     * %1$s takes the user name and %2$s the password text, plain or encrypted, as filled in by
     * saveCredentialFile.
     */
    private static String XML_TEMPLATE = "<?xml version=\"1.0\"?>\n<Data version=\"1\">\n  <User username=\"%1$s\" type=\"Logical\">\n    <Pwd>%2$s</Pwd>\n  </User>\n</Data>";

    /**
     * Appends the inherited connectionInputDefs ahead of the timeout, proxy and firewall inputs
     * and then the outputs, building the text anew on each call.
     */
    public String describe() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("<rsb:info                     desc='Adds a given entity.'>");
        buffer.append(connectionInputDefs);
        buffer.append("<input name='timeout'           desc='Timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' />");
        buffer.append("<input name='proxy_server'      desc='IP Address or host name of the proxy server used for the request.' source='proxy_server' />");
        buffer.append("<input name='proxy_auto'        desc='Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' />");
        buffer.append("<input name='proxy_port'        desc='Port number of the proxy server.' source='proxy_port' />");
        buffer.append("<input name='proxy_user'        desc='User ID used to authenticate with the proxy server.' source='proxy_user' />");
        buffer.append("<input name='proxy_password'    desc='Password used to authenticate with the proxy server.' source='proxy_password' />");
        buffer.append("<input name='proxy_authscheme'  desc='The proxy server&apos;s authentication scheme.'  values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' />");
        buffer.append("<input name='proxy_authtoken'   desc='The proxy authentication token.' />");
        buffer.append("<input name='proxy_ssltype'     desc='The proxy server&apos;s SSL type.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>");
        buffer.append("<input name='firewall_server'   desc='IP Address or host name of the firewall.' source='firewall_host' />");
        buffer.append("<input name='firewall_port'     desc='Port number of the firewall.' source='firewall_port' />");
        buffer.append("<input name='firewall_user'     desc='User ID used to authenticate with the firewall.' source='firewall_user' />");
        buffer.append("<input name='firewall_password' desc='Password used to authenticate with the firewall.' source='firewall_password' />");
        buffer.append("<input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>");
        buffer.append("");
        buffer.append("<output name='success'                         desc='Whether or not the entity was deleted.' />");
        buffer.append("<output name='securitydata'                    desc='securitydata' />");
        buffer.append("<output name='crmticket'                       desc='crmticket' />");
        buffer.append("<output name='crmurl'                          desc='crmurl' />");
        buffer.append("<output name='organizationname'                desc='organizationname' />");
        buffer.append("<output name='organizationid'                  desc='organizationid' />");
        buffer.append("<output name='pricingdecimalprecision'         desc='pricingdecimalprecision' />");
        buffer.append("</rsb:info>");
        return buffer.toString();
    }

    /**
     * The service type of the connection's CRM version and the WS-Trust version of its token
     * service ("2005" for the online sign-in, "1.3" for ADFS); the organisation service of the
     * realm becomes the service endpoint.
     */
    protected String[] parseVersions() throws ConnectorException {
        final String serviceType = resolveServiceType(this.connectionProperties);
        this.serviceEndpoint = SoapRequestBuilder.buildServiceUrl(this.authRealm);
        // An empty version resolves to OFFICE365 and gives the pair OFFICE365 and 2005; every
        // other type is paired with 1.3.
        return new String[] { serviceType, serviceType.equals(CrmConstants.OFFICE365) ? "2005" : "1.3" };
    }

    protected static void storeCredentials(final ConnectorRequest source, final String user, final String pwd) throws ConnectorException {
        saveCredentialFile(source, user, pwd);
    }

    /**
     * Writes only when the request names a file: a null or empty name returns without writing, and
     * an existing file is never overwritten but raises a CoreException outside the try below.
     */
    protected static void saveCredentialFile(final ConnectorRequest source, final String user, final String pwd) throws ConnectorException {
        final String filename = source.getAttribute(CrmConstants.DEVICE_CREDENTIALS_FILE);
        if (StringUtil.isNullOrEmpty(filename)) {
            return;
        }
        if (StringUtil.fileExists(filename)) {
            throw CrmFaultFactory.formatTagged("CoreException", "The device credentials could not be saved. The file already exists.", new Object[0]);
        }
        // The key attribute chooses plain or encrypted password storage; the user name is always
        // written as given.
        final String templateName = source.getAttribute(CrmConstants.DEVICE_CREDENTIALS_KEY);
        try {
            if (StringUtil.isNullOrEmpty(templateName)) {
                StringUtil.writeTextFile(source, String.format(UrlUtils.XML_TEMPLATE, user, pwd), filename);
            }
            else {
                // the password is stored encrypted when a key is configured
                StringUtil.writeTextFile(source, String.format(UrlUtils.XML_TEMPLATE, user, CredentialCipher.encrypt(templateName, StringUtil.toBytes(pwd))), filename);
            }
        }
        catch (Exception ex) {
            throw CrmFaultFactory.formatTagged("CoreException", "The device name and password could not be saved: {0}", new Object[] { StringUtil.describeException(ex) });
        }
    }

    /**
     * Returns count characters drawn with replacement from str using a new Random, so characters
     * can repeat; count 0 gives an empty string.
     */
    protected static String randomizeChars(final String str, final int count) {
        final char[] rchars = new char[count];
        final char[] chars = str.toCharArray();
        // Index of the last space in str, or -1; only that position is kept from the ends, so any
        // other space in str can still appear there.
        int space = -1;
        for (int i = 0; i < chars.length; ++i) {
            if (' ' == chars[i]) {
                space = i;
            }
        }
        final Random rg = new Random();
        int next;
        for (int t = 0; t < count; ++t) {
            int range = chars.length;
            // the first and last character never take the space
            if (-1 != space && (0 == t || count == t + 1)) {
                --range;
            }
            // Skips over the excluded slot: for "ab c" the space is at 2 and range is 3, so a draw
            // of 2 becomes 3, and end picks map only to a, b or c.
            next = rg.nextInt(range);
            if (range != chars.length && next >= space) {
                ++next;
            }
            rchars[t] = chars[next];
        }
        return new String(rchars);
    }

    /**
     * Maps the CRM version attribute to a constant by lower-casing the value, removing its spaces
     * and comparing it with each lower-cased constant; a missing or empty value gives OFFICE365.
     */
    public static String resolveServiceType(final AttributeMetadata attributes) throws ConnectorException {
        final String serviceModel = attributes.get(CrmConstants.CRM_VERSION);
        if (StringUtil.isNullOrEmpty(serviceModel)) {
            return CrmConstants.OFFICE365;
        }
        final String value = serviceModel.toLowerCase().replace(" ", "");
        if (value.equals(CrmConstants.OFFICE365.toLowerCase())) {
            // For the online value, a true CRM4.0Services attribute switches the result to
            // CRM2011, with false passed as the default.
            if (StringUtil.toBoolean(attributes.get("CRM4.0Services"), false)) {
                return CrmConstants.CRM2011;
            }
            return CrmConstants.OFFICE365;
        }
        else {
            if (value.equals(CrmConstants.CRM4_IFD.toLowerCase())) {
                return CrmConstants.CRM4_IFD;
            }
            if (value.equals(CrmConstants.CRM2011.toLowerCase())) {
                return CrmConstants.CRM2011;
            }
            if (value.equals(CrmConstants.CRM2011_IFD.toLowerCase())) {
                return CrmConstants.CRM2011_IFD;
            }
            if (value.equals(CrmConstants.CRM2015.toLowerCase())) {
                return CrmConstants.CRM2015;
            }
            if (value.equals(CrmConstants.CRM2016.toLowerCase())) {
                return CrmConstants.CRM2016;
            }
            if (value.equals(CrmConstants.DYNAMICS365.toLowerCase())) {
                return CrmConstants.DYNAMICS365;
            }
            if (value.equals(CrmConstants.CRM2013.toLowerCase())) {
                return CrmConstants.CRM2013;
            }
            if (value.equals(CrmConstants.DYNAMICS365_ON_PREMISE.toLowerCase())) {
                return CrmConstants.DYNAMICS365_ON_PREMISE;
            }
            if (value.equals(CrmConstants.CRM4_IFD_ALIAS.toLowerCase())) {
                return CrmConstants.CRM4_IFD;
            }
            if (value.equals(CrmConstants.DYNAMICS365_ON_PREMISE_ALIAS.toLowerCase())) {
                return CrmConstants.DYNAMICS365_ON_PREMISE;
            }
            // Any other value raises a CoreException naming the version property.
            throw CrmFaultFactory.formatTagged("CoreException", "Set the '{0}' connection string property to one of the following values: CRM 4.0, CRM 4.0 IFD, CRM 2011, CRM 2011IFD, CRM Online.", new Object[] { CrmConstants.CRM_VERSION });
        }
    }

    /**
     * Parses the reply XML and stores in securityToken the text of the EncryptedData element under
     * RequestedSecurityToken.
     */
    protected void parseSecurityToken(final String token) throws ConnectorException {
        try {
            final RowReader reader = new RowReader();
            reader.parse(token);
            reader.select("/Envelope/Body/RequestSecurityTokenResponse/RequestedSecurityToken/EncryptedData");
            this.securityToken = reader.getText();
        }
        catch (Exception ex) {
            if (!StringUtil.isNullOrEmpty(token)) {
                final String error = this.extractFaultReason(token);
                if (!error.equals("")) {
                    throw CrmFaultFactory.formatTagged("CoreException", error, new Object[0]);
                }
            }
            throw CrmFaultFactory.formatTagged("CoreException", "The security response could not be parsed", new Object[0]);
        }
    }

    /**
     * Takes the organization from the first path segment of an http or https URL and reconciles it
     * with orgName.
     */
    protected static String resolveOrganizationName(final String url, final String orgName) throws ConnectorException {
        String orgURL = "";
        final String lcurl = url.toLowerCase();
        // The scheme is matched ignoring case but cut by its length from the original text; any
        // other scheme leaves orgURL empty, so no name comes from the URL.
        if (lcurl.startsWith("http://")) {
            orgURL = url.substring(7);
        }
        else if (lcurl.startsWith("https://")) {
            orgURL = url.substring(8);
        }
        // After the scheme is cut, host/sales/main splits into host, sales and main, so org is
        // sales.
        final String[] parts = orgURL.split("/");
        String org = "";
        if (parts.length >= 2) {
            org = parts[1];
        }
        // Without orgName, the URL's name is returned when present; otherwise orgName comes back
        // unchanged, even if null or empty.
        if (StringUtil.isNullOrEmpty(orgName)) {
            if (!StringUtil.isNullOrEmpty(org)) {
                return org;
            }
        }
        else if (!StringUtil.isNullOrEmpty(org) && !orgName.equalsIgnoreCase(org)) {
            throw CrmFaultFactory.formatTagged("CoreException", "The specified organization name does not match the organization name in the URL {0}", new Object[] { url });
        }
        return orgName;
    }

    /**
     * Each test is a plain substring check on the lower-cased host, and a host that matches none
     * raises a CoreException.
     */
    protected static String getUrnAddress(final String host) throws ConnectorException {
        final String lcurl = host.toLowerCase();
        if (lcurl.contains("crm.dynamics.com")) {
            return "urn:crmna:dynamics.com";
        }
        // A host containing crm4.dynamics.com fails the first test because crm there is followed
        // by 4 rather than a dot, so it gets the crmemea URN.
        if (lcurl.contains("crm4.dynamics.com")) {
            return "urn:crmemea:dynamics.com";
        }
        if (lcurl.contains("crm5.dynamics.com")) {
            return "urn:crmapac:dynamics.com";
        }
        if (lcurl.contains("crm2.dynamics.com")) {
            return "urn:crmsam:dynamics.com";
        }
        if (lcurl.contains("crm6.dynamics.com")) {
            return "urn:crmoce:dynamics.com";
        }
        if (lcurl.contains("crm7.dynamics.com")) {
            return "urn:crmjpn:dynamics.com";
        }
        if (lcurl.contains("crm9.dynamics.com")) {
            return "urn:crmgcc:dynamics.com";
        }
        throw CrmFaultFactory.formatTagged("CoreException", "The URN address could not be obtained from the Dynamics CRM URL.", new Object[0]);
    }

    /**
     * Keeps the scheme and host of url, dropping any path, then appends the organization unless
     * the result already ends with it.
     */
    protected static String buildOrganizationUrl(final String org, String url) throws ConnectorException {
        String orgURL = "";
        String httpPrefix = "";
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        // Unlike resolveOrganizationName, this scheme test is case-sensitive; any other prefix
        // leaves orgURL empty, so a non-empty org then yields just a slash and the org.
        if (url.startsWith("http://")) {
            httpPrefix = "http://";
        }
        else if (url.startsWith("https://")) {
            httpPrefix = "https://";
        }
        if (!StringUtil.isNullOrEmpty(httpPrefix)) {
            url = url.substring(httpPrefix.length());
            if (url.indexOf("/") != -1) {
                orgURL = httpPrefix + url.substring(0, url.indexOf("/"));
            }
            else {
                orgURL = httpPrefix + url;
            }
        }
        if (!StringUtil.isNullOrEmpty(org) && !orgURL.toLowerCase().endsWith(org.toLowerCase())) {
            orgURL = orgURL + "/" + org;
        }
        return orgURL;
    }
}
