/*
 * Holds fixed schema text for connectors: XML-like input, output and namespace elements, the
 * attribute names those elements declare, and integer codes for their enumerated values. Only
 * namespaceDeclaration computes anything, assembling a namespace element from its arguments.
 * String constants such as FIREWALL_TYPE or TIMEOUT repeat the name attribute of a matching input
 * element. The int codes follow the order of the corresponding values list, so editing one side
 * means editing the other.
 */
package ValviTec;

public class ConnectorSchema
{
  /**
   * Private constructor, so the class serves only as a holder of static members and cannot be
   * instantiated from outside.
   */
  private ConnectorSchema() {}

  /**
   * Uses ns as both the prefix and the namespace key, with version 1; for example ns 'ftp' gives
   * prefix='ftp' and a name ending '?ftpOps/v1/'.
   */
  public static String namespaceDeclaration(String ns)
  {
    return namespaceDeclaration(ns, ns, 1);
  }
  
  /**
   * Same as the three-argument form with version fixed at 1.
   */
  public static String namespaceDeclaration(String ns, String prefix)
  {
    return namespaceDeclaration(ns, prefix, 1);
  }
  
  /**
   * Builds the element by plain concatenation, inserting ns and prefix verbatim with no escaping;
   * a null argument appears as the text null, as Java string concatenation gives. Example: ns
   * 'sftp', prefix 's', version 2 gives prefix='s' and a name ending '?sftpOps/v2/'.
   */
  public static String namespaceDeclaration(String ns, String prefix, int version)
  {
    // The prefix parameter is reused to hold the finished element once its old value has been
    // embedded.
    prefix = "<ns prefix='" + prefix + "' name='" + "http://www.vendor.example/ns?" + ns + "Ops/v" + version + "/' />";
    return prefix;
  }
  
  /**
   * Fixed declarations for the ssl and meta prefixes, which carry no version segment, unlike those
   * built by namespaceDeclaration.
   */
  public static final String SSL_NAMESPACE = "<ns prefix='ssl' name='http://www.vendor.example/ns?ssl/' />";
  public static final String META_NAMESPACE = "<ns prefix='meta' name='http://www.vendor.example/ns?meta/' />";
  
  /**
   * The values are listed in the order of the SSL_MODE_* codes below: NONE is 0, IMPLICIT 1,
   * EXPLICIT 2 and AUTO 3.
   */
  public static final String SSL_MODE_INPUT = "<input name=sslmode              desc='The SSL mode to use while connecting to your server.' default='NONE' values='NONE,IMPLICIT,EXPLICIT,AUTO' />";
  
  /**
   * DEFAULT, ASCII and BINARY map to TRANSFER_DEFAULT 0, TRANSFER_ASCII 1 and TRANSFER_BINARY 2;
   * TRANSFER_RESERVED (3) has no entry in this list.
   */
  public static final String TRANSFER_MODE_INPUT = "<input name=transfermode         desc='The mode to be used to transfer the file.' values='DEFAULT,ASCII,BINARY' default='DEFAULT'/>";
  
  /**
   * Holds three input elements in one string; only the secret key input carries style='password'.
   */
  public static final String AWS_CREDENTIALS_INPUT = "<input name=accesskey           desc='The Amazon Web Services access key.' source='aws_accesskey'/><input name=secretkey           desc='The Amazon Web Services secret key.' source='aws_secretkey' style='password'/><input name=authtoken           desc='The access token id for Google web application.'/>";
  
  /**
   * Paired header name and value inputs; HEADER_NAME and HEADER_VALUE below hold the same names
   * without the trailing #.
   */
  public static final String CUSTOM_HEADER_INPUT = "<input name=header:name#            desc='The name for each custom header to pass with the request.' /><input name=header:value#           desc='The value for each custom header to pass with the request.' />";
  
  /**
   * Holds the issuer and subject outputs on their own; SSL_OUTPUTS includes both among its other
   * certificate fields.
   */
  public static final String SSL_ISSUER_OUTPUT = "<output name=ssl:issuer          desc='The issuer of the SSL certificate.' />";
  
  public static final String SSL_SUBJECT_OUTPUT = "<output name=ssl:subject         desc='The subject of the SSL certificate.' />";
  
  /**
   * Quotes inside desc text are written as &apos; because every attribute value here is delimited
   * by single quotes.
   */
  public static final String SSL_OUTPUTS = "<output name=ssl:issuer          desc='The issuer of the SSL certificate.' /><output name=ssl:subject         desc='The subject of the SSL certificate.' /><output name=ssl:effectivedate    desc='A date before which the certificate is not valid.'/><output name=ssl:expirationdate   desc='A date after which the certificate is not valid.'/><output name=ssl:issuer           desc='The issuer of the SSL certificate.' /><output name=ssl:publickey        desc='The public key of the certificate.'/><output name=ssl:serialnum        desc='The serial number of the certificate encoded as a String.'/><output name=ssl:status#          desc='Shows the progress of the secure connection. Only returned if &apos;showsslstatus&apos; is TRUE.'/><output name=ssl:subject          desc='The subject of the SSL certificate.' />";
  
  public static final String LOG_OUTPUT = "<output name=log#                desc='The log for all the communication between the client and the server. Only returned if &apos;showlog&apos; is TRUE.'/>";
  
  public static final String ERROR_OUTPUT = "<output name=error#              desc='List of any non-fatal errors encountered during the operation.'/>";
  
  public static final String SSL_CERT_INPUT = "<input name=sslcert             desc='The SSL certificate to be accepted from the server. Any other certificate will be rejected. This can take the form of a full PEM certificate, the path to a file containing the certificate, the public key, the MD5 thunbprint or the SHA1 thumbprint. If not specified any valid certificate will be accepted.' def='TRUSTED'/>";
  
  public static final String SSL_STATUS_INPUT = "<input name=showsslstatus       desc='Whether to return the list of SSL status messages.' values='FALSE,TRUE' default='FALSE'/>";
  
  public static final String SHOW_LOG_INPUT = "<input name=showlog             desc='Whether to return the list of log messages generated during the operation.' value='FALSE,TRUE' default='FALSE'/>";
  
  /**
   * Equals the name attribute of SSL_CERT_INPUT.
   */
  public static final String SSL_CERT_NAME = "sslcert";
  
  public static final String CHARSET_INPUT = "<input name='charset'           desc='The charset of exchange/transferred data.' default='UTF-8'/>";
  
  public static final String LOGFILE_INPUT = "<input name='logfile'           desc='The connector will log the exchange/transferred data to this file.'/>";
  
  public static final String VERBOSITY_INPUT = "<input name='verbosity'         desc='The detail level that the connector will use when logging the exchange/transferred data to the LogFile.'/>";
  
  public static final String TIMEOUT_INPUT = "<input name='timeout'           desc='Timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' />";
  
  public static final String KERBEROS_INPUT = "<input name='kerberoskdc'       desc='The KDC setting of Kerberos, available when authscheme is Negotiate. '/><input name='kerberosrealm'     desc='The Realm setting of Kerberos, available when authscheme is Negotiate. '/>";
  
  public static final String INTERNAL_CONFIG_INPUT = "<input name=internalconfig#     desc='Sets a configuration setting on component.'/>";
  
  /**
   * The name attributes match the FIREWALL_* string constants below. The firewall_type values are
   * in the order of the FIREWALL_* int codes, NONE 0 through SOCKS5 3.
   */
  public static final String FIREWALL_INPUT = "<input name='firewall_server'   desc='IP Address or host name of the firewall.' source='firewall_host' /><input name='firewall_port'     desc='Port number of the firewall.' source='firewall_port' /><input name='firewall_user'     desc='User ID used to authenticate with the firewall.' source='firewall_user' /><input name='firewall_password' desc='Password used to authenticate with the firewall.' source='firewall_password' /><input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>";
  
  /**
   * proxy_ssltype lists AUTO, ALWAYS, NEVER, TUNNEL, which is the order of PROXY_SSL_AUTO 0,
   * ALWAYS 1, NEVER 2 and TUNNEL 3; PROXY_SSL_RESERVED (4) has no entry.
   */
  public static final String PROXY_INPUT = "<input name='proxy_server'      desc='IP Address or host name of the proxy server used for the request.' source='proxy_server' /><input name='proxy_auto'        desc='Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' /><input name='proxy_port'        desc='Port number of the proxy server.' source='proxy_port' /><input name='proxy_user'        desc='User ID used to authenticate with the proxy server.' source='proxy_user' /><input name='proxy_password'    desc='Password used to authenticate with the proxy server.' source='proxy_password' /><input name='proxy_authscheme'  desc='The proxy server&apos;s authentication scheme.'  values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' /><input name='proxy_authtoken'   desc='The proxy authentication token.' /><input name='proxy_ssltype'     desc='The proxy server&apos;s SSL type.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>";
  
  public static final String CERTIFICATE_STORE_INPUT = "<input name='CertificateStore'         desc='The name of the certificate store for the client certificate. CertificateStoreType specifies the type of the certificate store specified by CertificateStore. If the store is password protected, specify the password in CertificateStorePassword.' /><input name='CertificateStoreType'     desc='The store type of the certificate store specified by the CertificateStore input.' /><input name='CertificateStorePassword' desc='The password of the certificate store specified by the CertificateStore input.' /><input name='CertificateSubject'       desc='The subject of the certificate store specified by the CertificateStore input. Using an asterix will find the first certificate in the store.' />";
  
  /**
   * These equal the name attributes in FIREWALL_INPUT.
   */
  public static final String FIREWALL_TYPE = "firewall_type";
  
  public static final String FIREWALL_SERVER = "firewall_server";
  
  public static final String FIREWALL_PORT = "firewall_port";
  
  public static final String FIREWALL_USER = "firewall_user";
  
  public static final String FIREWALL_PASSWORD = "firewall_password";
  
  /**
   * These equal the name attributes in PROXY_INPUT, one constant per input.
   */
  public static final String PROXY_SERVER = "proxy_server";
  public static final String PROXY_AUTO = "proxy_auto";
  public static final String PROXY_PORT = "proxy_port";
  public static final String PROXY_USER = "proxy_user";
  public static final String PROXY_PASSWORD = "proxy_password";
  public static final String PROXY_SSLTYPE = "proxy_ssltype";
  public static final String PROXY_AUTHSCHEME = "proxy_authscheme";
  public static final String PROXY_AUTHTOKEN = "proxy_authtoken";
  
  /**
   * These equal the name attributes of TIMEOUT_INPUT, LOGFILE_INPUT, VERBOSITY_INPUT and
   * CHARSET_INPUT respectively.
   */
  public static final String TIMEOUT = "timeout";
  
  public static final String LOGFILE = "logfile";
  
  public static final String VERBOSITY = "verbosity";
  
  public static final String CHARSET = "charset";
  
  /**
   * TRANSFERMODE matches TRANSFER_MODE_INPUT; the other three are the names from
   * CUSTOM_HEADER_INPUT and INTERNAL_CONFIG_INPUT without their trailing #.
   */
  public static final String TRANSFERMODE = "transfermode";
  public static final String HEADER_NAME = "header:name";
  public static final String HEADER_VALUE = "header:value";
  public static final String INTERNALCONFIG = "internalconfig";
  
  /**
   * Integer codes for the enumerated values above; each group counts from 0 in the order its
   * values list gives.
   */
  public static final int SSL_MODE_NONE = 0;
  public static final int SSL_MODE_IMPLICIT = 1;
  public static final int SSL_MODE_EXPLICIT = 2;
  public static final int SSL_MODE_AUTO = 3;
  public static final int TRANSFER_DEFAULT = 0;
  public static final int TRANSFER_ASCII = 1;
  public static final int TRANSFER_BINARY = 2;
  public static final int TRANSFER_RESERVED = 3;
  /**
   * These are declared out of numeric order; the values are AUTO 0, ALWAYS 1, NEVER 2, TUNNEL 3
   * and RESERVED 4.
   */
  public static final int PROXY_SSL_AUTO = 0;
  public static final int PROXY_SSL_TUNNEL = 3;
  public static final int PROXY_SSL_NEVER = 2;
  public static final int PROXY_SSL_RESERVED = 4;
  public static final int PROXY_SSL_ALWAYS = 1;
  public static final int FIREWALL_NONE = 0;
  public static final int FIREWALL_TUNNEL = 1;
  public static final int FIREWALL_SOCKS4 = 2;
  public static final int FIREWALL_SOCKS5 = 3;
  public static final String PRODUCT_NAME = "Vendor Data Provider Engine - www.vendor.example";
}
