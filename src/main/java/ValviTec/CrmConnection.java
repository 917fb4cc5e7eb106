/*
 * Connection logic for a CRM connector that turns request attributes into authentication settings,
 * posts SOAP envelopes over HTTP and reads XML replies through streaming parser callbacks.
 * initAuthentication fills connectionProperties, authRealm, encoding and the two auth flags from
 * the crmversion and related attributes. postEnvelope and addDeviceCredential send requests and
 * turn failures into tagged ConnectorExceptions, using the server's fault reason when one can be
 * read. initXmlParser registers this object as listener, so processStart and processEnd keep
 * pathBuffer as the path of open elements while appendData gathers text, and the first parse error
 * waits in errorMessage until throwIfError raises it. Static helpers build order-by clauses, pull
 * reference column values and emit metadata output rows.
 */
package ValviTec;

import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

public class CrmConnection
   implements XmlParseListener
{
   /**
    * Pattern handed to DateValueParser.format by createTimestamps, so its letters follow that
    * parser's rules.
    */
   protected static String dateFormat = "yyyy-MM-dd'T'HH:mm:ss.fff";
   /**
    * Each input definition is a run of <input> elements giving an attribute name, its description
    * and optional required, source or default settings; the fragments are concatenated below into
    * full input lists.
    */
   protected static String urlInputDef = "<input name='url'            desc='Url to the Organization root or the Odata services file. For example, http://MySite/MyOrganiztion/XRMServices/2011/OrganizationData.svc.' required='true' source='mscrm2_url' />";
   protected static String deviceCredentialLocationInputDef = "<input name='devicecredentiallocation'       desc='The file path which is stored device name and device password. This attribute only use in the Windows Live ID authentication in Dynamic CRM online.' />";
   protected static String devicePasswordInputDef = "<input name='devicecredentialPassword'       desc='The password to encrypt device password. If the password is empty, the device password is not encrypted. This attribute only use in the Windows Live ID authentication in Dynamic CRM online.' />";
   protected static String commonInputDef = "<input name=sslcert             desc='The SSL certificate to be accepted from the server. Any other certificate will be rejected. This can take the form of a full PEM certificate, the path to a file containing the certificate, the public key, the MD5 thunbprint or the SHA1 thumbprint. If not specified any valid certificate will be accepted.' def='TRUSTED'/>" + 
                                            "<input name='kerberoskdc'       desc='The KDC setting of Kerberos, available when authscheme is Negotiate. '/>" + 
                                            "<input name='kerberosrealm'     desc='The Realm setting of Kerberos, available when authscheme is Negotiate. '/>" + 
                                            "<input name='logfile'        desc='Specifies a file where the request and response is logged. Caution: The logfile can grow large. Use sparingly.'/>" + 
                                            "<input name='verbosity'      desc='An integer describing the level of logging detail to use.'/>" + 
                                            "<input name='charset'        desc='The character set if you want to explicitly set the character encoding when reading data. For example, UTF-8.' default='UTF-8'/>" + 
                                            "<input name='crmversion'     desc='The version of CRM which connection use for. Accepted entries are: [CRM Online,CRM 2011,CRM 2011IFD,CRM 4.0,CRM 4.0IFD,CRM2013]' />" + 
                                            "<input name='usev4service'   desc='Set this attribute to use v4 service if crm version is CRM 2011.' values='true, false' />" + 
                                            "<input name='organizationname'           desc='organizationname' />";
   protected static String deviceInputDef = "<input name='devicename'     desc='The user-defined Windows Live Services Device ID. This attribute only use in the Windows Live ID authentication in Dynamic CRM online.'/>" + 
                                            "<input name='devicepassword' desc='The user-defined Windows Live Services Device Password. This attribute only use in the Windows Live ID authentication in Dynamic CRM online.'/>";
   /**
    * Input list for connection requests: the common inputs plus device, credential-location and
    * URL inputs, then token-service address, user, password and authscheme.
    */
   protected static String connectionInputDefs = (commonInputDef + deviceInputDef + deviceCredentialLocationInputDef + urlInputDef + "<input name='stsaddress'     desc='Url to security token service end point. The Dynamics CRM Online with windows live id authentication is https://login.live.com/extSTS.srf, and the Dynamics CRM Online with office 365 authentication is https://login.microsoftonline.com/RST2.srf'/>" + 
                                                 "<input name='user'           desc='Username to log in with.' source='mscrm2_user' />" + 
                                                 "<input name='password'       desc='Password to log in with.' source='mscrm2_password' />" + 
                                                 "<input name='authscheme'     desc='authscheme'/>");
   /**
    * Input list for security-context requests: the common inputs plus security data, assertion id,
    * ticket, caller id, user and password.
    */
   protected static String securityInputDefs = (commonInputDef + "<input name='securitydata'               desc='securitydata' />" + 
                                                "<input name='assertionid'                desc='assertionid' />" + 
                                                "<input name='crmticket'                  desc='crmticket' />" + 
                                                "<input name='callerid'                   desc='Set this attribute to impersonate a User'/>" + 
                                                "<input name='user'                       desc='Username to log in with.' source='mscrm2_user' />" + 
                                                "<input name='password'                   desc='Password to log in with.' source='mscrm2_password' />");
   /**
    * Metadata outputs; names ending in # are per-property lists whose entries line up by position,
    * as their descriptions state.
    */
   protected static String entitySetOutputDefs = ("<output name=entityset        desc='The entity set that contains the entity.' />" + 
                                                  "<output name=key              desc='The id field of the table.' />" + 
                                                  "<output name=logicalname#     desc='A list of logical name of properties for the entity.' />" + 
                                                  "<output name=schemaname#      desc='A list of schema name of properties for the entity.' />" + 
                                                  "<output name=type#            desc='The type of property. In the same order as name#' />" + 
                                                  "<output name=description#     desc='The description of property. In the same order as name#' />" + 
                                                  "<output name=readonly#        desc='Whether the property is readonly. In the same order as name#' />" + 
                                                  "<output name=precision#       desc='The precision of property if the property is the numeric type. In the same order as name#' />" + 
                                                  "<output name=scale#           desc='The scale of property if the property is the numeric type. In the same order as name#' />" + 
                                                  "<output name=size#            desc='The size of property. In the same order as name#' />" + 
                                                  "<output name=values#          desc='The name value mapping for the property. In the same order as name#' />");
   protected static String wildcardOutputDef = "<output name=*                         desc='Organziation may be returned with many values.' />";
   protected static int defaultPageSize = 50;
   public static int defaultOption = 0;
   public static int maxNameLength = 38;
   public static int maxDescriptionLength = 60;
   public static int maxCommandLength = 120;
   public static int minRetryCount = 1;
   public static int defaultTimeout = 20;
   public static int minBatchSize = 1;
   /**
    * Keeps only the first parse error: every callback writes it only while it is still empty, and
    * throwIfError turns it into an exception.
    */
   protected String errorMessage = "";
   protected RowReader xmlParser = null;
   /**
    * Slash-joined path of the currently open elements, for example "/Envelope/Body"; processStart
    * appends one segment and processEnd removes one.
    */
   protected StringBuilder pathBuffer = new StringBuilder();
   /**
    * Text gathered by appendData since the last end element; processEnd empties it.
    */
   protected StringBuilder textBuffer = new StringBuilder();
   protected String currentElementName = "";
   /**
    * Charset appendData decodes with; initAuthentication replaces it when the charset attribute is
    * set.
    */
   protected String encoding = "utf-8";
   /**
    * Filled by initAuthentication from the request's properties and connection string; every
    * accepted crmversion leaves an authscheme entry in it.
    */
   protected AttributeMetadata connectionProperties = null;
   /**
    * Organization URL set by initAuthentication; an organization name is resolved into it only for
    * the IFD and online versions.
    */
   protected String authRealm = "";
   /**
    * Set to true only for the online version and its alias.
    */
   protected boolean usesLiveIdAuth = false;
   /** Requests go through the Windows-credential channel (executeRequest): on-premise 2011 with security data "user;password;domain". */
   protected boolean useSoapAction = false;
   public static final String DEVICE_ADD_CREDENTIAL_URL = "https://login.live.com/ppsecure/DeviceAddCredential.srf";
   public static final String LIVE_LOGIN_URL = "https://login.live.com";
   public static final String FEDERATION_URN = "urn:federation:MicrosoftOnline";
   public static final String MICROSOFT_RST2_URL = "https://login.microsoftonline.com/RST2.srf";
   public static final String LIVE_STS_URL = "https://login.live.com/extSTS.srf";
   public static final String GET_USER_REALM_URL = "https://login.microsoftonline.com/GetUserRealm.srf";
   public static final String LIVE_MEMBER_PREFIX = "11";
   public static final String ALPHANUMERIC_CHARS = "0123456789abcdefghijklmnopqrstuvqxyz";
   public static final int PASSWORD_LENGTH = 24;
   public static final String PASSWORD_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@#$%^*()-_=+;,./?`~";
   public static final int DEFAULT_PASSWORD_LENGTH = 24;
   public static final String COLUMN_VALUES_ERROR_FORMAT = "The %1$s column should have one of the following values (%2$s).";
   
   /**
    * An empty stored message means no error, so this returns normally; otherwise errorTag becomes
    * the exception tag and the stored message its text.
    */
   protected void throwIfError(final String errorTag) throws ConnectorException {
      if (!StringUtil.isNullOrEmpty(this.errorMessage)) {
         throw CrmFaultFactory.formatTagged(errorTag, this.errorMessage, new Object[0]);
      }
   }
   
   /**
    * Must run before anything that reads connectionProperties or authRealm. The crmversion
    * attribute must be present, since replace is called on it directly; its spaces are removed
    * before the case-insensitive comparisons, so the same constant matches with or without spaces.
    */
   protected void initAuthentication(final ConnectorRequest connectorRequest) throws ConnectorException {
      this.connectionProperties = connectorRequest.getConnectionProperties();
      StringUtil.parseConnectionString(connectorRequest.getConnectionString(), this.connectionProperties, false);
      // Basic is the default scheme; only the CRM_2011 branch below keeps a scheme supplied by the
      // caller, every other accepted version overwrites it with basic.
      if (StringUtil.isNullOrEmpty(connectorRequest.getAttribute(CrmConstants.AUTH_SCHEME))) {
         this.connectionProperties.set("authscheme", "basic");
      }
      else {
         this.connectionProperties.set("authscheme", connectorRequest.getAttribute(CrmConstants.AUTH_SCHEME));
      }
      if (!StringUtil.isNullOrEmpty(connectorRequest.getAttribute(CrmConstants.CHARSET))) {
         this.encoding = connectorRequest.getAttribute(CrmConstants.CHARSET);
      }
      final String crmVersion = connectorRequest.getAttribute(CrmConstants.CRM_VERSION).replace(" ", "");
      // These versions build the realm from the URL alone, with a null organization name.
      if (crmVersion.equalsIgnoreCase(CrmConstants.CRM_4_0) || crmVersion.equalsIgnoreCase(CrmConstants.CRM_2013) || crmVersion.equalsIgnoreCase(CrmConstants.CRM_2013_ALIAS)) {
         this.connectionProperties.set("authscheme", "basic");
         this.authRealm = UrlUtils.buildOrganizationUrl(null, connectorRequest.getAttribute(CrmConstants.URL));
      }
      else if (crmVersion.equalsIgnoreCase(CrmConstants.CRM_2011_IFD) || crmVersion.equalsIgnoreCase(CrmConstants.CRM_4_0_IFD)) {
         this.connectionProperties.set("authscheme", "basic");
         this.authRealm = UrlUtils.buildOrganizationUrl(UrlUtils.resolveOrganizationName(connectorRequest.getAttribute(CrmConstants.URL), connectorRequest.getAttribute(CrmConstants.ORGANIZATION_NAME)), connectorRequest.getAttribute(CrmConstants.URL));
      }
      else if (crmVersion.equalsIgnoreCase(CrmConstants.CRM_2011)) {
         if (StringUtil.isNullOrEmpty(connectorRequest.getAttribute(CrmConstants.AUTH_SCHEME))) {
            this.connectionProperties.set("authscheme", "basic");
         }
         else {
            this.connectionProperties.set("authscheme", connectorRequest.getAttribute(CrmConstants.AUTH_SCHEME));
         }
         // Splits the AUTHENTICATION property on ';': "a;b;c" gives three parts and sets the flag,
         // "a;b" gives two and clears it.
         this.useSoapAction = StringUtil.split(this.connectionProperties.get(CrmConstants.AUTHENTICATION), ";").length >= 3;
         this.authRealm = UrlUtils.buildOrganizationUrl(null, connectorRequest.getAttribute(CrmConstants.URL));
      }
      else if (crmVersion.equalsIgnoreCase(CrmConstants.CRM_2011_ALIAS)) {
         this.connectionProperties.set("authscheme", "basic");
         this.authRealm = UrlUtils.buildOrganizationUrl(null, connectorRequest.getAttribute(CrmConstants.URL));
      }
      else if (crmVersion.equalsIgnoreCase(CrmConstants.CRM_ONLINE)) {
         this.connectionProperties.set("authscheme", "basic");
         this.usesLiveIdAuth = true;
         this.authRealm = UrlUtils.buildOrganizationUrl(UrlUtils.resolveOrganizationName(connectorRequest.getAttribute(CrmConstants.URL), connectorRequest.getAttribute(CrmConstants.ORGANIZATION_NAME)), connectorRequest.getAttribute(CrmConstants.URL));
      }
      else {
         // Any value other than the online alias ends up here and fails the whole setup with a
         // CoreException naming the property.
         if (!crmVersion.equalsIgnoreCase(CrmConstants.CRM_ONLINE_ALIAS)) {
            throw CrmFaultFactory.formatTagged("CoreException", "Set the '{0}' connection string property to one of the following values: CRM 4.0, CRM 4.0 IFD, CRM 2011, CRM 2011IFD, CRM Online.", new Object[] { CrmConstants.CRM_VERSION });
         }
         this.connectionProperties.set("authscheme", "basic");
         this.usesLiveIdAuth = true;
         this.authRealm = UrlUtils.buildOrganizationUrl(UrlUtils.resolveOrganizationName(connectorRequest.getAttribute(CrmConstants.URL), connectorRequest.getAttribute(CrmConstants.ORGANIZATION_NAME)), connectorRequest.getAttribute(CrmConstants.URL));
      }
   }
   
   /**
    * clauseFormat gets the field as its first argument and "Ascending" or "Descending" as its
    * second, and items are joined with no separator, so the format must carry its own. Example:
    * "name asc,createdon DESC" yields format(f, "name", "Ascending") followed by format(f,
    * "createdon", "Descending"). A missing or empty orderby gives "".
    */
   protected static String buildOrderByClause(final ConnectorRequest connectorRequest, final String clauseFormat) throws ConnectorException {
      String clause = "";
      final String orderBy = connectorRequest.getAttribute(CrmConstants.ORDER_BY);
      if (!StringUtil.isNullOrEmpty(orderBy)) {
         final String[] orderItems = StringUtil.split(orderBy, ",");
         for (int i = 0; i < orderItems.length; ++i) {
            final String[] parts = StringUtil.split(orderItems[i], " ");
            // Each item must be exactly a field and a direction split by one space; direction is
            // matched ignoring case, and anything but asc or desc fails.
            if (parts.length != 2) {
               throw CrmFaultFactory.formatTagged("CoreException", "Invalid ordertype format.", new Object[0]);
            }
            if (parts[1].toLowerCase().equals("asc")) {
               clause += String.format(clauseFormat, parts[0], "Ascending");
            }
            else {
               if (!parts[1].toLowerCase().equals("desc")) {
                  throw CrmFaultFactory.formatTagged("CoreException", "The order by string is invalid.", new Object[0]);
               }
               clause += String.format(clauseFormat, parts[0], "Descending");
            }
         }
      }
      return clause;
   }
   
   /**
    * Reads the values under CrmConstants.VALUE.
    */
   protected static String[] extractReferenceValues(final ConnectorRequest connectorRequest, final String columnName, final Vector columnNames, final Vector columnIndexes, final String columnType) throws ConnectorException {
      return extractReferenceValues(connectorRequest, columnName, columnNames, columnIndexes, columnType, CrmConstants.VALUE);
   }
   
   /**
    * Returns {id, logical name}, and either slot may stay null. Each matched column name is
    * blanked to "" in columnNames so later passes skip it as already consumed. columnIndexes must
    * be parallel to columnNames. Types outside the listed ones get two nulls.
    */
   protected static String[] extractReferenceValues(final ConnectorRequest connectorRequest, final String columnName, final Vector columnNames, final Vector columnIndexes, final String columnType, final String valueKey) throws ConnectorException {
      final String[] array = new String[2];
      // Owner and customer need both the logical-name and id columns and throw as soon as either
      // is absent; lookup takes whichever are present.
      if (columnType.equals("owner") || columnType.equals("lookup") || columnType.equals("customer")) {
         final int index = columnNames.indexOf(columnName + CrmConstants.LOGICAL_NAME_SUFFIX);
         if (index != -1) {
            array[1] = connectorRequest.getValue(valueKey, ((Integer) columnIndexes.get(index)).intValue());
            columnNames.set(index, "");
         }
         else if (columnType.equals("owner") || columnType.equals("customer")) {
            throw CrmFaultFactory.formatTagged("CoreException", "The {0}_LogicalName and {0}_Id are both required to set {0}.", new Object[] { columnName });
         }
         final int index2 = columnNames.indexOf(columnName + CrmConstants.ID_SUFFIX);
         if (index2 != -1) {
            array[0] = connectorRequest.getValue(valueKey, ((Integer) columnIndexes.get(index2)).intValue());
            columnNames.set(index2, "");
         }
         else if (columnType.equals("owner") || columnType.equals("customer")) {
            throw CrmFaultFactory.formatTagged("CoreException", "The {0}_LogicalName and {0}_Id are both required to set {0}.", new Object[] { columnName });
         }
         // The name column is marked consumed but its value is never read.
         final int index3 = columnNames.indexOf(columnName + CrmConstants.NAME_SUFFIX);
         if (index3 != -1) {
            columnNames.set(index3, "");
         }
      }
      else if (columnType.equals("partylist") || columnType.equals("calendarrules")) {
         final int index4 = columnNames.indexOf(columnName + CrmConstants.PARTY_LOGICAL_NAME_SUFFIX);
         if (index4 != -1) {
            array[1] = connectorRequest.getValue(valueKey, ((Integer) columnIndexes.get(index4)).intValue());
            columnNames.set(index4, "");
         }
         final int index5 = columnNames.indexOf(columnName + CrmConstants.PARTY_ID_SUFFIX);
         if (index5 != -1) {
            array[0] = connectorRequest.getValue(valueKey, ((Integer) columnIndexes.get(index5)).intValue());
            columnNames.set(index5, "");
         }
         final int index6 = columnNames.indexOf(columnName + CrmConstants.PARTY_NAME_SUFFIX);
         if (index6 != -1) {
            columnNames.set(index6, "");
         }
      }
      return array;
   }
   
   /**
    * Each call replaces xmlParser with a new reader that reports to this object, with no DOM and
    * no cached content, so results exist only in what the callbacks record. pathBuffer, textBuffer
    * and errorMessage are not reset here, so parsing starts from whatever state an earlier parse
    * left.
    */
   protected void initXmlParser(final String xml) {
      (this.xmlParser = new RowReader()).setListener(this);
      this.xmlParser.setBuildDom(false);
      this.xmlParser.setValidate(false);
      this.xmlParser.config("CacheContent=false");
      this.xmlParser.config("CheckPendingException=false");
      this.xmlParser.input(xml);
      this.xmlParser.flush();
   }
   
   /**
    * Builds a device-add request with a random UUID as client name and a member name of "11"
    * followed by deviceName, posts it to DEVICE_ADD_CREDENTIAL_URL with the default content type
    * and returns the decoded reply.
    */
   protected String addDeviceCredential(final AttributeMetadata attributeMetadata, final SecurityContext security, final String deviceName, final String devicePassword) throws ConnectorException {
      final String clientName = UUID.randomUUID().toString();
      final String request = "<DeviceAddRequest>  <ClientInfo name=\"" + clientName + "\" version=\"1.0\"/>" + "  <Authentication>" + "   <Membername>" + "11" + deviceName + "</Membername>" + "   <Password>" + devicePassword + "</Password>" + "  </Authentication>" + "</DeviceAddRequest>";
      return postEnvelope(attributeMetadata, security, "https://login.live.com/ppsecure/DeviceAddCredential.srf", request);
   }
   
   /**
    * Two modes: with a non-null hashtable only logicalName is mapped to type, a repeated name
    * overwriting the earlier type, and nothing is emitted; with null, one set of outputs is added.
    * A precision, scale or size of -1 means absent and is skipped, as is an empty values string,
    * and pushOutput then ends the row.
    */
   static void storeColumnAttributes(final Hashtable hashtable, final ConnectorRequest connectorRequest, final String entitySet, final String key, final String entityName, final String logicalName, final String schemaName, final String type, final String description, final String readOnly, final int precision, final int scale, final int size, final String values) throws ConnectorException {
      if (hashtable != null) {
         hashtable.put(logicalName, type);
      }
      else {
         connectorRequest.addOutput(CrmConstants.ENTITY_SET, entitySet);
         connectorRequest.addOutput(CrmConstants.KEY, key);
         connectorRequest.addOutput(CrmConstants.ENTITY_NAME, entityName);
         connectorRequest.addOutput(CrmConstants.LOGICAL_NAME, logicalName);
         connectorRequest.addOutput(CrmConstants.SCHEMA_NAME, schemaName);
         connectorRequest.addOutput(CrmConstants.TYPE, type);
         connectorRequest.addOutput(CrmConstants.DESCRIPTION, description);
         connectorRequest.addOutput(CrmConstants.READ_ONLY, readOnly);
         if (precision != -1) {
            connectorRequest.addOutput(CrmConstants.PRECISION, "" + precision);
         }
         if (scale != -1) {
            connectorRequest.addOutput(CrmConstants.SCALE, "" + scale);
         }
         if (size != -1) {
            connectorRequest.addOutput(CrmConstants.SIZE, "" + size);
         }
         if (!StringUtil.isNullOrEmpty(values)) {
            connectorRequest.addOutput(CrmConstants.VALUES, values);
         }
         connectorRequest.pushOutput();
      }
   }
   
   /**
    * Yields "Server reported error: " plus the fault reason text when that path exists, the
    * response unchanged when it does not, and "" if reading throws; postEnvelope falls back to the
    * raw response in that last case.
    */
   protected static String extractFaultReason(final String response) {
      try {
         RowReader rowReader = new RowReader();
         rowReader.config("ResolveXPathOnSet=true");
         rowReader.input(response);
         if (!rowReader.hasXPath("/Envelope/Body/Fault/Reason/Text")) {
            return response;
         }
         rowReader.setXPath("/Envelope/Body/Fault/Reason/Text");
         return "Server reported error: " + rowReader.getElementText();
      }
      catch (Exception ex) {
         return "";
      }
   }
   
   protected static String postEnvelope(final AttributeMetadata attributeMetadata, final SecurityContext security, final String url, final String envelope) throws ConnectorException {
      return postEnvelope(attributeMetadata, security, url, envelope, null);
   }
   
   /**
    * Sends the envelope as UTF-8, typed application/soap+xml unless contentType is given, and
    * returns the body decoded with the charset property; the client is closed on every path. On
    * failure a non-empty reply becomes the exception text, first unwrapped by security when one is
    * passed and cut to the fault reason when it has one; with no reply the exception's own
    * description is used.
    */
   protected static String postEnvelope(final AttributeMetadata attributeMetadata, final SecurityContext security, final String url, final String envelope, final String contentType) throws ConnectorException {
      String result = "";
      final String logFile = attributeMetadata.get(CrmConstants.LOG_FILE);
      final int verbosity = StringUtil.toInt(attributeMetadata.get(CrmConstants.VERBOSITY), 0);
      // The request is logged only when a log file is set, no security context is passed and
      // verbosity is at least 3.
      if (!StringUtil.isNullOrEmpty(logFile) && null == security && verbosity >= 3) {
         new FileLogSink(logFile, 3).log(3, StringUtil.format("Post Envelope [Request]{0}", new String[] { envelope }));
      }
      final SoapHttpClient client = new SoapHttpClient(attributeMetadata);
      try {
         // Below verbosity 4 the client's own logging is switched off.
         if (StringUtil.toInt(attributeMetadata.get("verbosity"), 0) < 4) {
            client.setLogMode(0);
         }
         client.setPostData(envelope);
         client.setCharset("utf-8");
         if (StringUtil.isNullOrEmpty(contentType)) {
            client.setContentType("application/soap+xml");
         }
         else {
            client.setContentType(contentType);
         }
         client.post(url);
      }
      catch (Exception ex) {
         String response = client.getResponseText();
         if (!StringUtil.isNullOrEmpty(response)) {
            if (security != null) {
               response = security.unwrapResponse(response);
            }
            String message = extractFaultReason(response);
            if (StringUtil.isNullOrEmpty(message)) {
               message = response;
            }
            if (!StringUtil.isNullOrEmpty(logFile) && verbosity >= 3) {
               new FileLogSink(logFile, 3).log(3, StringUtil.format("Post Envelope [Response Error]{0}", new String[] { response }));
            }
            client.close();
            throw CrmFaultFactory.formatTagged("CoreException", message, new Object[0]);
         }
         client.close();
         throw CrmFaultFactory.formatTagged("CoreException", StringUtil.describeException(ex), new Object[0]);
      }
      // Decodes with the charset property rather than this.encoding, because this method is static
      // and has no instance state.
      result = StringUtil.decode(client.getResponseBody(), attributeMetadata.get(CrmConstants.CHARSET));
      client.close();
      return result;
   }
   
   // Returns the current time and a second time 3000000000 ticks later, both formatted.
   protected static String[] createTimestamps() {
      final String[] array = new String[2];
      final DateValueParser now = DateValueParser.now();
      array[0] = now.format(CrmConnection.dateFormat, true);
      // Both strings come from the same reading of now, so their gap is exactly the fixed offset.
      array[1] = new DateValueParser(now.getTicks() + 3000000000L).format(CrmConnection.dateFormat, true);
      return array;
   }
   
   /**
    * Lower-casing makes names that differ only in case produce the same string.
    */
   protected static String normalizeEntitySet(final String entitySet) throws ConnectorException {
      if (StringUtil.isNullOrEmpty(entitySet)) {
         throw CrmFaultFactory.formatTagged("CoreException", "The EntitySet attribute is null or empty", new Object[0]);
      }
      return entitySet.toLowerCase();
   }
   
   /**
    * Cuts at the first match: textBefore("a.b.c", ".") gives "a"; with no match the whole text is
    * returned.
    */
   protected static String textBefore(final String text, final String delimiter) {
      final int index = text.indexOf(delimiter);
      if (index != -1) {
         return text.substring(0, text.indexOf(delimiter));
      }
      return text;
   }
   
   /**
    * False for a count of zero or below.
    */
   protected static boolean hasTopCount(final ConnectorRequest connectorRequest) throws ConnectorException {
      return connectorRequest.getCount(CrmConstants.TOP) > 0;
   }
   
   /**
    * Each chunk is decoded on its own with this.encoding and normalized before appending, so text
    * builds up across calls until processEnd clears it.
    */
   public void appendData(final byte[] data) {
      try {
         this.textBuffer.append(StringUtil.normalizeText(StringUtil.decode(data, this.encoding)));
      }
      catch (Exception ex) {
         if (StringUtil.isNullOrEmpty(this.errorMessage)) {
            this.errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[] { StringUtil.describeException(ex) });
         }
      }
   }
   
   /**
    * Left empty; character data reaches this object through appendData.
    */
   public void onText(final String text) {
   }
   
   /**
    * Checks that pathBuffer ends with "/" plus the prefix-free name: with "/Envelope/Body" and an
    * end of "s:Body" it matches and leaves "/Envelope". A mismatch, or a name longer than the
    * buffer so substring throws, records a parse error and leaves the path unchanged; textBuffer
    * is cleared either way.
    */
   public void processEnd(final String namespace, final String elementName, final String localName, final boolean isEmpty) {
      try {
         this.currentElementName = this.removeNamespacePrefix(elementName);
         if (this.pathBuffer.toString().substring(this.pathBuffer.length() - this.currentElementName.length() - 1).equals("/" + this.currentElementName)) {
            this.pathBuffer.delete(this.pathBuffer.length() - (this.currentElementName.length() + 1), this.pathBuffer.length());
         }
         else if (StringUtil.isNullOrEmpty(this.errorMessage)) {
            this.errorMessage = "The XML could not be parsed: The xpath could not be processed.";
         }
      }
      catch (Exception ex) {
         if (StringUtil.isNullOrEmpty(this.errorMessage)) {
            this.errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[] { StringUtil.describeException(ex) });
         }
      }
      this.textBuffer.delete(0, this.textBuffer.length());
   }
   
   public void onComment(final String comment) {
   }
   
   public void onProcessingInstruction(final int kind, final String data) {
   }
   
   public void onAttributes(final String name, final String[] attributes) {
   }
   
   public void onEntityReference(final String name) {
   }
   
   public void onCdata(final String data) {
   }
   
   public void onDoctype(final String doctype) {
   }
   
   public void onPrefixMapping(final String prefix, final String uri) {
   }
   
   /**
    * Adds one segment per element start, mirroring processEnd: "/Envelope" plus a start of
    * "s:Body" gives "/Envelope/Body".
    */
   public void processStart(final String namespace, final String elementName, final String localName, final boolean isEmpty) {
      try {
         this.currentElementName = this.removeNamespacePrefix(elementName);
         this.pathBuffer.append("/" + this.currentElementName);
      }
      catch (Exception ex) {
         if (StringUtil.isNullOrEmpty(this.errorMessage)) {
            this.errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[] { StringUtil.describeException(ex) });
         }
      }
   }
   
   /**
    * Strips through the first colon only: "s:Envelope" gives "Envelope", "a:b:c" gives "b:c", and
    * a name without a colon comes back unchanged.
    */
   public String removeNamespacePrefix(final String name) {
      final int index = name.indexOf(':');
      if (index > -1) {
         return name.substring(index + 1);
      }
      return name;
   }
   
   /**
    * Namespace events are ignored; paths use prefix-free names, so same-named elements from
    * different namespaces share a path.
    */
   public void onNamespaceEnd(final String prefix, final String uri) {
   }
}
