/*
 * Copies connection settings from a stored connection's attribute set into the attribute set for
 * one request, renaming some keys and deriving others. A setting is copied only when its value is
 * non-empty, so a missing setting leaves the destination as it was. The STS URL comes from an
 * explicit setting, or else from a value that an earlier call persisted on the source. Failing
 * both, StsUrlResolver supplies it for online and IFD versions, and the result is written back to
 * the source.
 */
package ValviTec;

public class CrmConnectionConfig {
  public static String useNameForPickList = "UseNameForPickListValue";

  /**
   * Values passed as crmVersion. The three online values and the 2011 and 2013 IFD values are the
   * only ones that trigger STS URL resolution below.
   */
  public static final String crmVersionKey = "CRMVersion";
  public static final String crm40Version = "CRM4.0";
  public static final String crm40IfdVersion = "CRM4.0IFD";
  public static final String crm2011Version = "CRM2011";
  public static final String crm2013Version = "CRM2013";
  public static final String crm2011IfdVersion = "CRM2011IFD";
  public static final String crm2013IfdVersion = "CRM2013IFD";
  public static final String crmOnlineVersion = "CRMOnline";
  public static final String crmOnlineWlidVersion = "CRMOnlineWLID";
  public static final String crmOnlineOffice365Version = "CRMOnlineOffice365";

  /**
   * srcValues is not only read, because it may gain a _persist_stsurl entry. requestValues
   * supplies a caller id and is handed to the resolver.
   */
  public static void copyConnectionProperties(ConnectorRequest requestValues, AttributeMetadata srcValues, AttributeMetadata destValues, String crmVersion) throws ConnectorException {

    if (!StringUtil.isNullOrEmpty(srcValues.get("user"))) {
      destValues.set("user", srcValues.get("user"));
    }
    if (!StringUtil.isNullOrEmpty(srcValues.get("password"))) {
      destValues.set("password", srcValues.get("password"));
    }
    if (!StringUtil.isNullOrEmpty(srcValues.get("url"))) {
      destValues.set("url", srcValues.get("url"));
    }
    if (!StringUtil.isNullOrEmpty(srcValues.get("AuthScheme"))) {
      // The scheme is upper-cased, so kerberosdelegation becomes KERBEROSDELEGATION and is then
      // stored as PROPRIETARY.
      String authScheme = srcValues.get("authscheme").toUpperCase();
      if(authScheme.equals("KERBEROSDELEGATION")) {
        authScheme = "PROPRIETARY";									// Kerberos delegation auth scheme done under Proprietary.
      }
      destValues.set("authscheme", authScheme);    }
    if (!StringUtil.isNullOrEmpty(srcValues.get("organizationname"))) {
      destValues.set("organizationname", srcValues.get("organizationname"));
    }
    if (!StringUtil.isNullOrEmpty(srcValues.get("urnaddress"))) {
      destValues.set("urnaddress", srcValues.get("urnaddress"));
    }
    if (!StringUtil.isNullOrEmpty(srcValues.get("RecordToFile"))) {
      destValues.set("recordtofile", srcValues.get("RecordToFile"));
    }
    if (!StringUtil.isNullOrEmpty(srcValues.get("CaseSensitiveTableNames"))) {
      destValues.set("CaseSensitiveTableNames", srcValues.get("CaseSensitiveTableNames"));
    }
    if (!StringUtil.isNullOrEmpty(srcValues.get("devicename"))) {
      destValues.set("devicename", srcValues.get("devicename"));
    }
    if (!StringUtil.isNullOrEmpty(srcValues.get("devicepassword"))) {
      destValues.set("devicepassword", srcValues.get("devicepassword"));
    }
    // A caller id on the request takes priority over the connection's. For example, an empty
    // request value and a connection value of abc stores abc.
    String connCallerId = srcValues.get("callerid");
    String reqCallerId = requestValues.getAttribute("callerId");
    if (!StringUtil.isNullOrEmpty(reqCallerId)) {
      destValues.set("callerid", reqCallerId);
    } else if (!StringUtil.isNullOrEmpty(connCallerId)) {
      destValues.set("callerid", connCallerId);
    }
    if (!StringUtil.isNullOrEmpty(srcValues.get("GetLookUpFields"))) {
      destValues.set("getlookupfields", srcValues.get("getlookupfields"));
    }
    if (!StringUtil.isNullOrEmpty(srcValues.get("defaultprecision"))) {
      destValues.set("pricingdecimalprecision", srcValues.get("defaultprecision"));
    }

    if (!StringUtil.isNullOrEmpty(srcValues.get("devicecredentiallocation"))) {
      destValues.set("devicecredentiallocation", srcValues.get("devicecredentiallocation"));
    }
    if (!StringUtil.isNullOrEmpty(srcValues.get("devicecredentialpassword"))) {
      destValues.set("devicecredentialpassword", srcValues.get("devicecredentialpassword"));
    }
    if (!StringUtil.isNullOrEmpty(srcValues.get("pagesize"))) {
      destValues.set("pagesize", srcValues.get("pagesize"));
    }

    if (!StringUtil.isNullOrEmpty(crmVersion)) {
      destValues.set("crmversion", crmVersion);
    }
    // A Charset of default, in any letter case, counts as unset and is not copied.
    if (!StringUtil.isNullOrEmpty(srcValues.get("Charset")) && !srcValues.get("Charset").toLowerCase().equals("default")) {
      destValues.set("charset", srcValues.get("charset"));
    }
    if (!StringUtil.isNullOrEmpty(srcValues.get("CRM4.0Services"))) {
      destValues.set("usev4services", srcValues.get("CRM4.0Services"));
    }

    // Custom properties are copied after the fixed keys above and before the STS URL and the
    // connection ids.
    StringUtil.copyCustomProperties(destValues, srcValues);

    // Example: with neither stsurl nor _persist_stsurl and a crmVersion of CRM2013IFD, the
    // resolver runs and its URL is saved as _persist_stsurl. A later call with the same source
    // then takes the second branch instead. CRM2011 or CRM4.0IFD leave stsurl unset.
    if (!StringUtil.isNullOrEmpty(srcValues.get("stsurl"))) {
      destValues.set("stsurl", srcValues.get("stsurl"));
    } else if (!StringUtil.isNullOrEmpty(srcValues.get("_persist_stsurl"))) {
      destValues.set("stsurl", srcValues.get("_persist_stsurl"));
    } else if (!StringUtil.isNullOrEmpty(crmVersion) && (crmVersion.equals(crmOnlineVersion) || crmVersion.equals(crmOnlineWlidVersion) || crmVersion.equals(crmOnlineOffice365Version) || crmVersion.equals(crm2011IfdVersion) || crmVersion.equals(crm2013IfdVersion))) {
      // The resolver receives destValues after all the settings above have been copied into it.
      StsUrlResolver resolver = new StsUrlResolver();
      resolver.resolve(requestValues, destValues);
      srcValues.set("_persist_stsurl", resolver.stsUrl);
      destValues.set("stsurl", resolver.stsUrl);
    }

    String connectionID = srcValues.get(ConnectionInfo.CONNECTION_ID);
    if (!StringUtil.isNullOrEmpty(connectionID)){
      destValues.set(ConnectionInfo.CONNECTION_ID, connectionID);
    }

    if (!StringUtil.isNullOrEmpty(srcValues.get("_userconnection"))) {
      destValues.set("connectionid", srcValues.get("_userconnection"));
    }
    // httptestfile is passed on with a double-underscore prefix.
    if (!StringUtil.isNullOrEmpty(srcValues.get("httptestfile"))) {
      destValues.set("__httptestfile", srcValues.get("httptestfile"));
    }
  }
}
