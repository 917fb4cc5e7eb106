/*
 * Holds one cookie's name, value, expiry, domain, path and secure and discard flags. parse builds
 * one from a Set-Cookie header value: the first parameter gives the name and value, and the other
 * attributes are looked up by name. Parsed cookies get discard false. Equality compares name,
 * domain and path.
 */
package ValviTec;

import java.util.Vector;

public class Cookie2 extends Cookie {

	private String name;
	private String value;
	private String expires;
	private String domain;
	private String path;
	private boolean secure;
	/**
	 * This is true for cookies made by the two shorter constructors and false for those built by
	 * parse.
	 */
	private boolean discard;

  /**
   * Returns null when the header yields no parameters. secure becomes true when any parameter is
   * named "secure", whatever its value.
   */
  public static Cookie2 parse(String setCookieValue) {
  	Vector headerParams = HeaderParameter.parseParameters(setCookieValue);
  	if (headerParams.size() > 0) {
    	HeaderParameter primary = (HeaderParameter)headerParams.elementAt(0);
    	String name = primary.getName();
    	String value = primary.getValue();
    	String expires = HeaderParameter.findValue(headerParams, "expires");
    	String domain = HeaderParameter.findValue(headerParams, "domain");
    	String path = HeaderParameter.findValue(headerParams, "path");
    	boolean secure = HeaderParameter.containsName(headerParams, "secure");
    	return new Cookie2(name, value, expires, domain, path, secure, false);
  	}
  	return null;
  }

	/**
	 * Every text field starts as an empty string rather than null.
	 */
	public Cookie2() {
		this("", "", "", "", "", false, true);
	}

	public Cookie2(String name, String value) {
		this(name, value, "", "", "", false, true);
	}

	public Cookie2(String name, String value, String expires, String domain, String path, boolean secure, boolean discard) {
		this.name = name;
		this.value = value;
		this.expires = expires;
		this.domain = domain;
		this.path = path;
		this.secure = secure;
		this.discard = discard;
	}

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}

	public String getExpires() {
		return this.expires;
	}

	public String getDomain() {
		return this.domain;
	}

	public String getPath() {
		return this.path;
	}

	public boolean isSecure() {
		return this.secure;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isDiscard() {
		return this.discard;
	}

	/**
	 * A String matches on the name alone. Another Cookie2 matches on name, domain and path,
	 * ignoring value, expiry and flags. Any other object falls back to the superclass comparison.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof String) {
			return this.name.equals(obj);
		} else if (obj instanceof Cookie2) {
			Cookie2 other = (Cookie2)obj;
			return (this.name.equals(other.name) && this.domain.equals(other.domain) && this.path.equals(other.path));
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public String toString() {
		// Gives only the name=value pair, so a cookie named "id" with value "7" prints "id=7".
		return this.name + "=" + this.value;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
