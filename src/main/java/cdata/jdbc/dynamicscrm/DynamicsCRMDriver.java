/*
 * Registers itself with DriverManager when the class loads and turns a matching URL plus a
 * Properties object into a connection. connect normalizes the caller's property names, sets 47
 * named settings from them with built-in defaults, applies the key=value pairs found after the URL
 * prefix, initializes the settings and hands them to JdbcObjectFactory. getPropertyInfo walks the
 * same names and defaults to report one DriverPropertyInfo per setting, and acceptsURL gates
 * connect on four recognized prefixes.
 */
package cdata.jdbc.dynamicscrm;

import ValviTec.ConnectorUtils;
import ValviTec.ConnectionInfo;
import ValviTec.DriverSQLException;
import ValviTec.JdbcObjectFactory;
import ValviTec.KeyChecker;
import ValviTec.MessageFormatter;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class DynamicsCRMDriver implements Driver {
	/**
	 * The accepted prefixes; acceptsURL compares them against the lowercased URL, so they must
	 * stay in lower case to match.
	 */
	private static final String rssbusUrlPrefix = "jdbc:rssbus:dynamicscrm";
	private static final String cdataUrlPrefix = "jdbc:cdata:dynamicscrm";
	private static final String dynamicsCrmUrlPrefix = "jdbc:dynamicscrm";
	private static final String crmUrlPrefix = "jdbc:crm";
	
    static {
		// Runs once when the class is loaded, setting the message locale before the driver is
		// registered.
		MessageFormatter.setLocale("en");
    	try {
    		// Any exception from registration is swallowed; the class still loads, but
    		// DriverManager will not list this driver.
    		DriverManager.registerDriver(new DynamicsCRMDriver());
    	} catch (Exception e) {
    	}
    }
    
	/**
	 * Returns the value KeyChecker.checkMachineKey gives for this driver class; an exception and a
	 * null result both become an empty string, so the method never returns null.
	 */
	public static String getRTK() {
		String rtk = null;
		try {
			// A throwaway instance is created only to obtain the class object.
			rtk = KeyChecker.checkMachineKey(74, new DynamicsCRMDriver().getClass(), new int[1]);
		} catch (Exception e) {
		}
		if (rtk == null) {
			rtk = "";
		}
		return rtk;
	}

	/* 
	 *  interface Driver:
	 *  
	 */
	
	/**
	 * Reports whether this driver accepts the given URL. 
	 * @throws SQLException if a database access error occurs
	 */
	public boolean acceptsURL(String url) throws SQLException {
		// Lowercasing makes prefix matching case-insensitive, so "JDBC:CRM:User=a" is accepted.
		String lurl = url.toLowerCase();

	    return (url != null && (lurl.startsWith(rssbusUrlPrefix) || lurl.startsWith(cdataUrlPrefix) || lurl.startsWith(crmUrlPrefix) || (lurl.startsWith(dynamicsCrmUrlPrefix) && !lurl.startsWith(dynamicsCrmUrlPrefix + ":\\") && !lurl.startsWith(dynamicsCrmUrlPrefix + "://"))));
	}
	
	/**
	 * Attempts to make a database connection to the given URL. 
	 * @throws SQLException if a database access error occurs
	 */	
	public Connection connect(String url) throws SQLException {
		// Overload outside the Driver interface; it behaves exactly like connect with an empty
		// Properties object.
		return connect(url, new Properties());
	}
	
	/**
	 * Attempts to make a database connection to the given URL. 
	 * @throws SQLException if a database access error occurs
	 */	
	public Connection connect(String url, Properties info) throws SQLException {
	    // Stays empty when the URL is just a bare prefix, so an empty string is what gets parsed
	    // for URL pairs.
	    String lurl = "";
	    // A URL that is not accepted goes straight to the null return, which lets DriverManager
	    // try other registered drivers.
	    if (acceptsURL(url)) {
    		// Strips the matched prefix plus one separator character: "jdbc:crm:User=a;Timeout=90"
    		// leaves "User=a;Timeout=90". No prefix is a prefix of another, so the order of these
    		// tests does not change which one matches.
    		if (url.toLowerCase().startsWith(rssbusUrlPrefix) && url.length() > rssbusUrlPrefix.length()) {
    			lurl = url.substring(rssbusUrlPrefix.length() + 1);
	    	} else if (url.toLowerCase().startsWith(dynamicsCrmUrlPrefix) && url.length() > dynamicsCrmUrlPrefix.length()) {
    			lurl = url.substring(dynamicsCrmUrlPrefix.length() + 1);
	    	} else if (url.toLowerCase().startsWith(cdataUrlPrefix) && url.length() > cdataUrlPrefix.length()) {
    			lurl = url.substring(cdataUrlPrefix.length() + 1);
	    	} else if (url.toLowerCase().startsWith(crmUrlPrefix) && url.length() > crmUrlPrefix.length()) {
    			lurl = url.substring(crmUrlPrefix.length() + 1);
	    	}

	    	ConnectionInfo props = null;
	    	try {
	    		// A failure building the settings holder is reported as a DriverSQLException
	    		// carrying only the original message.
	    		props = new ConnectionInfo("JDBC Driver");
	    	} catch (Exception ex) {
	    		throw new DriverSQLException(ex.getMessage());
	    	}
	    	
	    	// Caller property names are normalized by dropping spaces and lowercasing, so "Auth
	    	// Scheme", "AUTHSCHEME" and "authscheme" all land on the key read below; values are
	    	// copied unchanged.
	    	java.util.Properties infoProperties = new java.util.Properties();
	    	Iterator<Object> it = info.keySet().iterator();
	    	while (it.hasNext()) {
	    		String key = (String) it.next();
	    		infoProperties.put(key.replace(" ", "").toLowerCase(), info.get(key));
	    	}

	    	try {
	    	// Every one of the 47 settings is set, taking the caller's value when present and
	    	// otherwise the second argument as default; with no timeout supplied, Timeout becomes
	    	// "60".
	    	props.url = url;
	    	props.setProperty("AuthScheme", infoProperties.getProperty("authscheme", "NTLM"));
	    	props.setProperty("AutoCache", infoProperties.getProperty("autocache", "false").toString());
	    	props.setProperty("CacheConnection", infoProperties.getProperty("cacheconnection", ""));
	    	props.setProperty("CacheDriver", infoProperties.getProperty("cachedriver", ""));
	    	props.setProperty("CacheLocation", infoProperties.getProperty("cachelocation", ""));
	    	props.setProperty("CacheMetadata", infoProperties.getProperty("cachemetadata", "false").toString());
	    	props.setProperty("CallerId", infoProperties.getProperty("callerid", ""));
	    	props.setProperty("CRMVersion", infoProperties.getProperty("crmversion", "CRM 2011"));
	    	props.setProperty("DefaultPrecision", infoProperties.getProperty("defaultprecision", "2"));
	    	props.setProperty("DeviceCredentialLocation", infoProperties.getProperty("devicecredentiallocation", ""));
	    	props.setProperty("DeviceCredentialPassword", infoProperties.getProperty("devicecredentialpassword", ""));
	    	props.setProperty("DeviceName", infoProperties.getProperty("devicename", ""));
	    	props.setProperty("DevicePassword", infoProperties.getProperty("devicepassword", ""));
	    	props.setProperty("FirewallPassword", infoProperties.getProperty("firewallpassword", ""));
	    	props.setProperty("FirewallPort", infoProperties.getProperty("firewallport", ""));
	    	props.setProperty("FirewallServer", infoProperties.getProperty("firewallserver", ""));
	    	props.setProperty("FirewallType", infoProperties.getProperty("firewalltype", "NONE"));
	    	props.setProperty("FirewallUser", infoProperties.getProperty("firewalluser", ""));
	    	props.setProperty("Location", infoProperties.getProperty("location", ""));
	    	props.setProperty("Logfile", infoProperties.getProperty("logfile", ""));
	    	props.setProperty("MaxLogFileSize", infoProperties.getProperty("maxlogfilesize", ""));
	    	props.setProperty("Offline", infoProperties.getProperty("offline", "false").toString());
	    	props.setProperty("OrganizationName", infoProperties.getProperty("organizationname", ""));
	    	props.setProperty("Other", infoProperties.getProperty("other", ""));
	    	props.setProperty("Pagesize", infoProperties.getProperty("pagesize", "500"));
	    	props.setProperty("Password", infoProperties.getProperty("password", ""));
	    	props.setProperty("ProxyAuthScheme", infoProperties.getProperty("proxyauthscheme", ""));
	    	props.setProperty("ProxyAutoDetect", infoProperties.getProperty("proxyautodetect", "True").toString());
	    	props.setProperty("ProxyPassword", infoProperties.getProperty("proxypassword", ""));
	    	props.setProperty("ProxyPort", infoProperties.getProperty("proxyport", ""));
	    	props.setProperty("ProxyServer", infoProperties.getProperty("proxyserver", ""));
	    	props.setProperty("ProxySSLType", infoProperties.getProperty("proxyssltype", ""));
	    	props.setProperty("ProxyUser", infoProperties.getProperty("proxyuser", ""));
	    	props.setProperty("PseudoColumns", infoProperties.getProperty("pseudocolumns", ""));
	    	props.setProperty("QueryCache", infoProperties.getProperty("querycache", ""));
	    	props.setProperty("QueryMethod", infoProperties.getProperty("querymethod", "FetchXML"));
	    	props.setProperty("Readonly", infoProperties.getProperty("readonly", "false").toString());
	    	props.setProperty("RTK", infoProperties.getProperty("rtk", ""));
	    	props.setProperty("SSLCert", infoProperties.getProperty("sslcert", ""));
	    	props.setProperty("STSURL", infoProperties.getProperty("stsurl", ""));
	    	props.setProperty("Tables", infoProperties.getProperty("tables", ""));
	    	props.setProperty("Timeout", infoProperties.getProperty("timeout", "60"));
	    	props.setProperty("Url", infoProperties.getProperty("url", ""));
	    	props.setProperty("UseDisplayNames", infoProperties.getProperty("usedisplaynames", "false").toString());
	    	props.setProperty("User", infoProperties.getProperty("user", ""));
	    	props.setProperty("UseSimpleNames", infoProperties.getProperty("usesimplenames", "false").toString());
	    	props.setProperty("Verbosity", infoProperties.getProperty("verbosity", "1"));
		    // URL pairs are applied after all Properties values, so when both supply the same key
		    // the URL's value is the last one set: Properties Timeout=30 with URL Timeout=90 ends
		    // with 90. URL keys lose their spaces but keep their case, and values are trimmed.
		    Hashtable<?, ?> connectProperties = ConnectorUtils.parseProperties(lurl);
			Enumeration<?> e = connectProperties.keys();
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				String value = ((String)connectProperties.get(key)).trim();
				props.setProperty(key.replace(" ", ""), value);
			}
			// initialize runs only once every setting is in place; its failure, like a parse or
			// factory failure, is rethrown as DriverSQLException with the message only.
			props.initialize();
	    	return JdbcObjectFactory.createConnection(props);
	    	} catch (Exception ex) {
	    		throw new DriverSQLException(ex.getMessage());
	    	}
	    } else {
	    	return null;
	    }
	}
	
	/**
	 * Gets the driver's major version number.
	 */
	public int getMajorVersion() {
		// Returns a fixed 0 for the major version, independent of the values the metadata class
		// reports.
		return 0;
	}
	
	/**
	 * Gets the driver's minor version number.
	 */
	public int getMinorVersion() {
		// Returns a fixed 0 for the minor version as well.
		return 0;
	}
	
	/**
	 * Gets information about the possible properties for this driver.
	 */
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		// A null Properties is replaced with an empty one, so each setting then falls back to its
		// URL value or built-in default.
		if (info == null) {
			info = new Properties();
		}
		String lurl = "";
	    // Same prefix stripping as connect, but done whether or not acceptsURL would accept the
	    // URL.
	    if (url.toLowerCase().startsWith(rssbusUrlPrefix) && url.length() > rssbusUrlPrefix.length()) {
	    	lurl = url.substring(rssbusUrlPrefix.length() + 1);
    	} else if (url.toLowerCase().startsWith(dynamicsCrmUrlPrefix) && url.length() > dynamicsCrmUrlPrefix.length()) {
    		lurl = url.substring(dynamicsCrmUrlPrefix.length() + 1);
    	} else if (url.toLowerCase().startsWith(cdataUrlPrefix) && url.length() > cdataUrlPrefix.length()) {
    		lurl = url.substring(cdataUrlPrefix.length() + 1);
    	} else if (url.toLowerCase().startsWith(crmUrlPrefix) && url.length() > crmUrlPrefix.length()) {
    		lurl = url.substring(crmUrlPrefix.length() + 1);
    	}

	    Hashtable props = new Hashtable();
		// Parsing is gated by a case-sensitive check, unlike the stripping above, so
		// "JDBC:CRM:Timeout=90" yields no URL entries; a parse failure becomes a
		// DriverSQLException with the message only.
		if (url != null && (url.startsWith(dynamicsCrmUrlPrefix) || url.startsWith(rssbusUrlPrefix) || url.startsWith(cdataUrlPrefix) || url.startsWith(crmUrlPrefix))) {
			try {
				props = ConnectorUtils.parseProperties(lurl);
	    	} catch (Exception ex) {
	    		throw new DriverSQLException(ex.getMessage());
			}
		}
		// URL keys are copied with spaces removed and values trimmed, but their case is kept.
		Hashtable<String, Object> infoProperties = new Hashtable<String, Object>();
    	Enumeration<?> e = props.keys();
    	while (e.hasMoreElements()) {
    		String key = (String)e.nextElement();
    		String value = ((String)props.get(key)).trim();
    		infoProperties.put(key.replace(" ", ""), value);
    	}
    	props = infoProperties;

		String key;
	    String val;
	    
    	// For each of the same 47 names and defaults used by connect, the lowercase name is added
    	// only when the URL did not already supply that exact key, so precedence is URL value,
    	// then info value, then built-in default. info is read by the lowercase, space-free name
    	// only; unlike connect, its keys are not normalized first, so an info entry named "Auth
    	// Scheme" is not seen here.
    	key = "AuthScheme";
    	val = info.getProperty("authscheme", "NTLM");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "AutoCache";
    	val = info.getProperty("autocache", "false").toString();;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "CacheConnection";
    	val = info.getProperty("cacheconnection", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "CacheDriver";
    	val = info.getProperty("cachedriver", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "CacheLocation";
    	val = info.getProperty("cachelocation", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "CacheMetadata";
    	val = info.getProperty("cachemetadata", "false").toString();;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "CallerId";
    	val = info.getProperty("callerid", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "CRMVersion";
    	val = info.getProperty("crmversion", "CRM 2011");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "DefaultPrecision";
    	val = info.getProperty("defaultprecision", "2");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "DeviceCredentialLocation";
    	val = info.getProperty("devicecredentiallocation", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "DeviceCredentialPassword";
    	val = info.getProperty("devicecredentialpassword", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "DeviceName";
    	val = info.getProperty("devicename", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "DevicePassword";
    	val = info.getProperty("devicepassword", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "FirewallPassword";
    	val = info.getProperty("firewallpassword", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "FirewallPort";
    	val = info.getProperty("firewallport", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "FirewallServer";
    	val = info.getProperty("firewallserver", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "FirewallType";
    	val = info.getProperty("firewalltype", "NONE");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "FirewallUser";
    	val = info.getProperty("firewalluser", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "Location";
    	val = info.getProperty("location", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "Logfile";
    	val = info.getProperty("logfile", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "MaxLogFileSize";
    	val = info.getProperty("maxlogfilesize", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "Offline";
    	val = info.getProperty("offline", "false").toString();;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "OrganizationName";
    	val = info.getProperty("organizationname", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "Other";
    	val = info.getProperty("other", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "Pagesize";
    	val = info.getProperty("pagesize", "500");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "Password";
    	val = info.getProperty("password", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "ProxyAuthScheme";
    	val = info.getProperty("proxyauthscheme", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "ProxyAutoDetect";
    	val = info.getProperty("proxyautodetect", "True").toString();;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "ProxyPassword";
    	val = info.getProperty("proxypassword", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "ProxyPort";
    	val = info.getProperty("proxyport", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "ProxyServer";
    	val = info.getProperty("proxyserver", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "ProxySSLType";
    	val = info.getProperty("proxyssltype", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "ProxyUser";
    	val = info.getProperty("proxyuser", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "PseudoColumns";
    	val = info.getProperty("pseudocolumns", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "QueryCache";
    	val = info.getProperty("querycache", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "QueryMethod";
    	val = info.getProperty("querymethod", "FetchXML");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "Readonly";
    	val = info.getProperty("readonly", "false").toString();;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "RTK";
    	val = info.getProperty("rtk", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "SSLCert";
    	val = info.getProperty("sslcert", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "STSURL";
    	val = info.getProperty("stsurl", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "Tables";
    	val = info.getProperty("tables", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	// With no timeout in the URL, info timeout=30 is reported as 30 and an empty info reports
    	// 60.
    	key = "Timeout";
    	val = info.getProperty("timeout", "60");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "Url";
    	val = info.getProperty("url", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "UseDisplayNames";
    	val = info.getProperty("usedisplaynames", "false").toString();;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "User";
    	val = info.getProperty("user", "");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "UseSimpleNames";
    	val = info.getProperty("usesimplenames", "false").toString();;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
    	key = "Verbosity";
    	val = info.getProperty("verbosity", "1");;
    	
    	if (!props.containsKey(key.toLowerCase())) {
    		props.put(key.toLowerCase(), val);
    	}
    	
		// Names are lowercased and sorted so the returned array is alphabetical, running from
		// "authscheme" to "verbosity" when only the defaults are present.
		List<String> sortedProps = new ArrayList<String>();
		e = props.keys();
		while (e.hasMoreElements()) {
			sortedProps.add(((String)e.nextElement()).toLowerCase());
		}
		Collections.sort(sortedProps);
		
		List<DriverPropertyInfo> propList = new ArrayList<DriverPropertyInfo>();
		for (int i = 0; i < sortedProps.size(); i++) {
	    	key = sortedProps.get(i);
			val = (String) props.get(key);
			// The names "user" and "password" are reported with one trailing space appended, as
			// "user " and "password "; every other name is reported as sorted.
			if (key.equalsIgnoreCase("user")) {
				key += " ";
			} else if (key.equalsIgnoreCase("password")) {
				key += " ";
			}
			DriverPropertyInfo dpi = makePropertyInfo(key, val);
	    	propList.add(dpi);
	    }
		// Returns one DriverPropertyInfo per sorted name, in that order.
		return propList.toArray(new DriverPropertyInfo[0]);
	}
	
	private DriverPropertyInfo makePropertyInfo(String key, String defaultValue) {
        // Only name and value are filled in; description and choices stay null and required stays
        // false, as the DriverPropertyInfo constructor leaves them. A null value stays null.
        DriverPropertyInfo pi = new DriverPropertyInfo(key, null);
        pi.value = defaultValue != null ? defaultValue.toString() : null;
        return pi;
	}
	
	/** 
	 * Reports whether this driver is a genuine JDBC Compliant.
	 * <p>
	 * Returns true if this is a genuine jdbc compliant driver or
	 * returns false if is not
	 *  	  
	 */
	public boolean jdbcCompliant() {
		// Reports the driver as not fully JDBC compliant.
		return false;
	}

	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		// Always throws, so callers cannot obtain a parent logger from this driver.
		throw new java.sql.SQLFeatureNotSupportedException("Feature is not supported.");
	}
}
