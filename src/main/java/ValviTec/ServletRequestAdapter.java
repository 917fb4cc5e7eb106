/*
 * Exposes an HTTP servlet request through the RecordSource interface by mapping each accessor onto
 * one request property. Cookies back names and values, headers back keys and attributes, and query
 * parameters back the parameter, property, children and error lookups. Several accessors return
 * the same data under different names; for example, getType and getEncoding both return the
 * request URI. write forwards the request elsewhere using the stored response.
 */
package ValviTec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class ServletRequestAdapter implements RecordSource {
  private HttpServletRequest request;
  private HttpServletResponse response;
  private ServletContext servletContext;
  private String cachedBody;

  public ServletRequestAdapter(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
    this.request = request;
    this.response = response;
    this.servletContext = servletContext;
  }

  HttpServletRequest getRequest() {
    return request;
  }

  public String getName2() {
    return request.getContextPath();
  }

  /**
   * Returns the cookie names in request order, or an empty array when the request has no cookies.
   */
  public String[] getNames() {
    Cookie[] cookies = request.getCookies();
    int cookiesLength = (cookies != null) ? cookies.length : 0;
    String[] results = new String[cookiesLength];
    for (int i = 0; i < cookiesLength; i++) {
      results[i] = cookies[i].getName();
    }
    return results;
  }

  /**
   * Returns the value of the first cookie whose name matches exactly, or null.
   */
  public String getValue2(String name) {
    Cookie[] cookies = request.getCookies();
    if (cookies != null) {
      for (int i = 0; i < cookies.length; i++) {
        if (cookies[i].getName().equals(name)) {
          return cookies[i].getValue();
        }
      }
    }

    return null;
  }

  public String getType() {
    return request.getRequestURI();
  }

  /**
   * An Enumeration can't be reset, so the header names are fetched twice: once to count them and
   * once to fill the array. Both passes must see the same headers.
   */
  public String[] getKeys() {
    Enumeration headerList = request.getHeaderNames();
    int headers = 0;
    while (headerList.hasMoreElements()) {
      headerList.nextElement();
      headers++;
    }
    headerList = request.getHeaderNames();
    int pos = 0;
    String[] headerNames = new String[headers];
    while (headerList.hasMoreElements()) {
      headerNames[pos++] = (String) headerList.nextElement();
    }
    return headerNames;
  }

  public String getAttribute(String key) {
    return request.getHeader(key);
  }

  public String getPath() {
    return request.getMethod();
  }

  public String getParameter2(String name) {
    return request.getParameter(name);
  }

  public String[] getWarnings() {
    // The array is sized from the parameter map, while the names come from getParameterNames.
    int params = request.getParameterMap().size();
    Enumeration paramList = request.getParameterNames();
    int pos = 0;
    String[] names = new String[params];
    while (paramList.hasMoreElements()) {
      names[pos++] = (String) paramList.nextElement();
    }
    return names;
  }

  public String[] getValues(String name) {
    return request.getParameterValues(name);
  }

  public String getEncoding() {
    return request.getRequestURI();
  }

  public String getSource() {
    return request.getServletPath();
  }

  /**
   * Emulates a few CGI-style server variables, matched case-insensitively. For example, HTTPS
   * gives ON for an https scheme and SERVER_PORT gives the port as text. Any other name gives
   * null.
   */
  public String lookupType(String variable) {
    if (variable.toLowerCase().equals("path_translated")) {
      return servletContext.getRealPath(request.getServletPath());
    } else if (variable.toLowerCase().equals("url")) {
      return request.getRequestURI();
    } else if (variable.toLowerCase().equals("remote_user")) {
      return request.getRemoteUser();
    } else if (variable.toLowerCase().equals("auth_user")) {
      return ((request.getUserPrincipal() == null) ? null : request.getUserPrincipal().getName());
    } else if (variable.toLowerCase().equals("request_method")) {
      return request.getMethod();
    } else if (variable.toLowerCase().equals("https")) {
      return (request.getScheme().toLowerCase().equals("https") ? "ON" : "OFF");
    } else if (variable.toLowerCase().equals("http_host")) {
      return request.getHeader("Host");
    } else if (variable.toLowerCase().equals("server_port")) {
      return "" + request.getServerPort();
    }
    return null;
  }

  /**
   * Always returns an empty array.
   */
  public String[] getHeaders() {
    return new String[0];
  }

  public int getCount() {
    return request.getContentLength();
  }

  public String getLabel() {
    // Builds the full URL and appends ? and the query string when one exists.
    StringBuffer buf = request.getRequestURL();
    if (request.getQueryString() != null) {
      buf.append("?" + request.getQueryString());
    }
    return buf.toString();
  }

  public String getTitle() {
    return request.getRemoteAddr();
  }

  public String getDescription() {
    return request.getRemoteHost();
  }

  public InputStream openStream() throws IOException {
    return request.getInputStream();
  }

  /**
   * Reads the whole body in 64 KB chunks and decodes it as UTF-8. Later calls return the cached
   * string, since the input stream can't be read twice. Calling openStream first leaves less for
   * this method.
   */
  public String readText() throws IOException {
    if (cachedBody != null) {
      return cachedBody;
    }
    InputStream stm = request.getInputStream();
    ByteArrayOutputStream ret = new ByteArrayOutputStream();
    byte chars[] = new byte[64 * 1024];
    int cnt = -1;
    while ((cnt = stm.read(chars)) >= 0) {
      ret.write(chars, 0, cnt);
    }
    cachedBody = Utf8Encoder.fromBytes(ret.toByteArray(), 0, ret.size());
    return cachedBody;
  }

  public String getParameter(String elementName) {
    return getParameter2(elementName);
  }

  public String getProperty(String elementName) {
    return getParameter2(elementName);
  }

  public String[] getChildren() {
    return getWarnings();
  }

  public String getFilePath(String elementName) {
    return getParameter2(elementName);
  }

  public String[] getErrors() {
    return getWarnings();
  }

  public String getUrl() {
    return request.getPathInfo();
  }

  public String getMimeType() {
    return request.getQueryString();
  }

  /**
   * True only when the request carries an authenticated principal.
   */
  public boolean hasNext() {
    return request.getUserPrincipal() != null;
  }

  public boolean hasOption(String optionName) {
    return request.isUserInRole(optionName);
  }

  /**
   * Forwards server-side to the given path. Any failure surfaces as a ConnectorException that
   * carries the cause's message.
   */
  public void write(String value) throws ConnectorException {
    try {
      request.getRequestDispatcher(value).forward(request, response);
    } catch (Exception e) {
      throw new ConnectorException("transfer", "Server transfer failed: " + e.getMessage());
    }
  }
}
