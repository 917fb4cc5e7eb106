/*
 * Runs one page of a fetch query against a CRM web service and pushes the result rows as output,
 * up to an optional total limit. execute reads paging state from request attributes, and
 * buildAttributes adds paging attributes to the fetch XML, posts it and hands the response to
 * initXmlParser. The text of the fetchresult element is kept in cookie and parsed again as its own
 * document, with this object as the handler. processStart and processEnd pass each element to
 * handleAttributes and handleValue, which share the paging fields and the column-type cache.
 */
package ValviTec;

import java.util.Hashtable;

public class FetchPagingProcessor extends CrmSoapRequestBuilder
implements ResponseHandler
{
  private ConnectorRequest request;
  /**
   * Text of the fetchresult element; if it is non-empty after the first parse, execute parses it
   * as the XML result set.
   */
  private String cookie = "";
  /**
   * Starts as the caller's cookie string and is replaced by the result set's paging-cookie
   * attribute, which rows@next passes on to the next page.
   */
  private String pagingCookie = "";
  /**
   * Starts from the caller's resultsreturned, so the limit counts rows across pages; for example,
   * limit 100 after 90 returned leaves 10 for this page.
   */
  private int resultsReturned = 0;
  /**
   * Set to -1 when maxresults is absent, meaning no limit; 0 lets no row be pushed.
   */
  private int totalLimit = 0;
  private int pageCount = 1;
  /**
   * True only when the morerecords attribute is exactly "1".
   */
  private boolean moreRecords = false;

  /**
   * Element paths are lowercased before they are compared with these, so these paths must stay
   * lowercase.
   */
  private static String fetchResultPath = "/envelope/body/fetchresponse/fetchresult";
  private static String resultSetPath = "/resultset";
  private static String resultPath = resultSetPath + "/result";

  /**
   * Maps each lowercased column name to its data type; stays null until entity metadata has been
   * loaded.
   */
  private Hashtable columnTypes = null;

  public String describe()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("<rsb:info                      desc='Returns information about all entities and their columns in MSCRM.'>").append(connectionInputDefs);
    sb.append("<input name='fetchXML'         desc='The XML to fetch.' required='true' />");
    sb.append("<input name='pagesize'         desc='Determines what the return number of entity per page.' default='50'/>");
    sb.append("<input name='pagecount'        desc='The page number of results currently being read.' />");
    sb.append("<input name='resultsreturned'  desc='Number of results already returned.' />");
    sb.append("<input name='cookiestring'     desc='A cookie string pertaining to the next set of results.' />");
    sb.append("<input name='timeout'           desc='Timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' />");
    sb.append("<input name='proxy_server'      desc='IP Address or host name of the proxy server used for the request.' source='proxy_server' /><input name='proxy_auto'        desc='Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' /><input name='proxy_port'        desc='Port number of the proxy server.' source='proxy_port' /><input name='proxy_user'        desc='User ID used to authenticate with the proxy server.' source='proxy_user' /><input name='proxy_password'    desc='Password used to authenticate with the proxy server.' source='proxy_password' /><input name='proxy_authscheme'  desc='The proxy server&apos;s authentication scheme.'  values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' /><input name='proxy_authtoken'   desc='The proxy authentication token.' /><input name='proxy_ssltype'     desc='The proxy server&apos;s SSL type.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>");
    sb.append("<input name='firewall_server'   desc='IP Address or host name of the firewall.' source='firewall_host' /><input name='firewall_port'     desc='Port number of the firewall.' source='firewall_port' /><input name='firewall_user'     desc='User ID used to authenticate with the firewall.' source='firewall_user' /><input name='firewall_password' desc='Password used to authenticate with the firewall.' source='firewall_password' /><input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>");
    sb.append("<input name='logfile'           desc='The connector will log the exchange/transferred data to this file.'/>");
    sb.append("");
    sb.append("<output name='*'             desc='Output varies depending on the type of entity.' />");
    sb.append("</rsb:info>");
    return sb.toString();
  }

  public void execute(ConnectorRequest req)
  throws ConnectorException
  {
    // The handlers write their outputs into this request, so it must be stored before any parsing
    // starts.
    this.request = req;
    initAuthentication(req);

    if (!StringUtil.isNullOrEmpty(this.request.getAttribute(CrmConstants.RESULTS_RETURNED)))
    {
      this.resultsReturned = StringUtil.toInt(this.request.getAttribute(CrmConstants.RESULTS_RETURNED));
    }

    if (!StringUtil.isNullOrEmpty(this.request.getAttribute(CrmConstants.COOKIE_STRING)))
    {
      this.pagingCookie = this.request.getAttribute(CrmConstants.COOKIE_STRING);
    }

    if (!StringUtil.isNullOrEmpty(this.request.getAttribute(CrmConstants.PAGE_COUNT)))
    {
      this.pageCount = StringUtil.toInt(this.request.getAttribute(CrmConstants.PAGE_COUNT));
    }

    // When pagesize is absent or empty, defaultPageSize is used; the value goes into the XML as
    // text and is not checked.
    String pageSize = req.getAttribute(CrmConstants.PAGE_SIZE);
    if (StringUtil.isNullOrEmpty(pageSize))
      pageSize = "" + defaultPageSize;

    String limitStr = this.request.getAttribute(CrmConstants.MAX_RESULTS);
    if (!StringUtil.isNullOrEmpty(limitStr))
    {
      this.totalLimit = StringUtil.toInt(limitStr);
    }
    else
    {
      this.totalLimit = -1;
    }

    buildAttributes(req, pageSize, this.pageCount + "", this.pagingCookie);

    // The fetch result is itself an XML document sent as text; a RowReader, with validation off,
    // parses it and drives the row handling.
    if (!StringUtil.isNullOrEmpty(cookie))
    {
      xmlParser = new RowReader(this);
      xmlParser.setValidate(false);
      xmlParser.parse(cookie);
    }
  }

  private void buildAttributes(ConnectorRequest req, String pageSize, String pageCount, String pagingCookie)
  throws ConnectorException
  {
    String fetchXML = req.getAttribute(CrmConstants.FETCH_XML);

    if (!StringUtil.isNullOrEmpty(fetchXML))
    {
      // Only "<fetch " with a trailing space is matched, so a bare "<fetch>" gets no paging
      // attributes. For page 2, size 50 and an empty cookie the result is <fetch paging-cookie=""
      // page="2" count="50" .... The cookie is escaped as an attribute value, and the whole query
      // is escaped again because it travels as text.
      fetchXML = fetchXML.replace("<fetch ", "<fetch paging-cookie=\"" + StringUtil.escapeXml(pagingCookie) + "\" page=\"" + pageCount + "\" count=\"" + pageSize + "\" ").replace("\r\n", "");
      fetchXML = buildFetchBody(StringUtil.escapeXml(fetchXML));

    }
    else
    {
      // A missing or empty fetchXML throws before any request is sent.
      throw CrmFaultFactory.formatTagged("CoreException", "The fetchXML is null or empty.", new Object[0]);
    }

    String endpoint = endpointUrl(authRealm, "Fetch");
    String header = buildHeader(req.getAttribute(CrmConstants.ORGANIZATION));

    String sResponse = postEnvelope(connectionProperties, null, endpoint, header + fetchXML);
    initXmlParser(sResponse);
  }

  @Override
  public void processEnd(String name, String prefix, String uri, boolean hasAttributes)
  {
    try
    {
      // Called before super.processEnd, so handleValue sees pathBuffer and textBuffer as they
      // stood before the superclass handled the end.
      handleValue(this.pathBuffer.toString(), this.currentElementName, this.textBuffer.toString());
      super.processEnd(name, prefix, uri, hasAttributes);
    }
    catch (Exception e)
    {
      // Exceptions are not rethrown; only the first one's description is kept in errorMessage.
      if (StringUtil.isNullOrEmpty(this.errorMessage))
        this.errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[] { StringUtil.describeException(e) });
    }
  }

  @Override
  public void processStart(String name, String prefix, String uri, boolean hasAttributes)
  {
    try
    {
      super.processStart(name, prefix, uri, hasAttributes);
      // Attributes are read after super.processStart, using the path as it stands at that point.
      handleAttributes(this.pathBuffer.toString(), this.currentElementName);
    }
    catch (Exception e)
    {
      if (StringUtil.isNullOrEmpty(this.errorMessage))
        this.errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[] { StringUtil.describeException(e) });
    }
  }

  protected void handleValue(String path, String elementName, String val)
  throws ConnectorException
  {
    path = path.toLowerCase();
    if (path.equals(fetchResultPath))
      this.cookie = val;

    if (path.equals(resultPath))
    {
      // A row is pushed only while the limit is unset (-1) or not yet reached. resultsReturned
      // counts every row pushed, on the last page too.
      if ((this.totalLimit == -1) || (this.totalLimit > this.resultsReturned)) {
        this.resultsReturned += 1;
        if (this.moreRecords)
        {
          // Example: with resultsreturned 50 and page 2, the third row pushed gets "53", "3" and
          // the cookie, joined by CRLF. The cookie comes from the result set's start-tag
          // attributes, which are read before any row ends.
          this.request.setOutput("rows@next", this.resultsReturned + "\r\n" + (this.pageCount + 1) + "\r\n" + this.pagingCookie);
        }
        // Column outputs set by the child elements build up in the request and are pushed when the
        // result element ends.
        this.request.pushOutput();
      }

    }
    else if (path.startsWith(resultPath))
    {
      // A value that addParty handles produces no plain column output.
      if (CrmFetchRetriever.addParty(this.request, path, elementName, CrmConstants.PARTY_IDS_SUFFIX, val)) return;
      String dataType = "";

      if (elementName.indexOf(".") == -1)
      {
        // Until the metadata map is loaded, the type comes from the request attribute "cache:"
        // plus the name, then from the same with the lookup suffix, then with the alternate
        // suffix. Once the map is loaded, these attributes are no longer read.
        if (this.columnTypes == null)
        {
          dataType = this.request.getAttribute("cache:" + elementName);
          String lookupType;
          String ownerType;
          if (StringUtil.isNullOrEmpty(dataType))
          {
            lookupType = this.request.getAttribute("cache:" + elementName + CrmConstants.LOOKUP_SUFFIX);
            ownerType = this.request.getAttribute("cache:" + elementName + CrmConstants.ALTERNATE_SUFFIX);
            if (!StringUtil.isNullOrEmpty(lookupType))
              dataType = lookupType.toLowerCase();
            else if (!StringUtil.isNullOrEmpty(ownerType))
              dataType = ownerType.toLowerCase();
            else
            {
              // No cached type: look the column types up from the entity metadata
              EntityMetadataRequest ci = new EntityMetadataRequest();
              String detail = "";
              // Once this succeeds, columnTypes is set and metadata is not fetched again. On any
              // failure the type is empty, columnTypes stays null, and the next uncached column
              // tries again.
              try {
                String coreRequestXML = ci.retrieve(this.request);
                this.columnTypes = describeEntity(this.request, coreRequestXML);
                dataType = (String)this.columnTypes.get(elementName.toLowerCase());
              }
              catch (Exception ex) {
                dataType = "";
              }
            }
          }
          else
          {
            dataType = dataType.toLowerCase();
          }
        }
        else {
          dataType = (String)this.columnTypes.get(elementName.toLowerCase());
        }
      }
      else
      {
        // Dotted names skip the type lookup and are output with underscores, so "a.name" becomes
        // "a_name".
        elementName = StringUtil.replace(elementName, ".", "_");
      }

      // Lookup, customer and owner columns are written under the name plus the lookup suffix.
      if ((!StringUtil.isNullOrEmpty(dataType)) && ((dataType.equals("lookup")) || (dataType.equals("customer")) || (dataType.equals("owner"))))
      {
        this.request.setOutput(elementName + CrmConstants.LOOKUP_SUFFIX, val);
      }
      else {
        this.request.setOutput(elementName, val);
      }
    }
  }

  protected void handleAttributes(String path, String elementName)
  throws ConnectorException
  {
    String lowerPath = path.toLowerCase();
    int thisIndex;
    String header;
    if (lowerPath.equals(resultSetPath))
    {
      thisIndex = this.xmlParser.getAttributeCount();
      for (int i = 0; i < thisIndex; i++)
      {
        if (this.xmlParser.getAttributeName(i).equals("morerecords"))
        {
          this.moreRecords = this.xmlParser.getAttributeValue(i).equals("1");
        } else if (this.xmlParser.getAttributeName(i).equals("paging-cookie"))
        {
          this.pagingCookie = this.xmlParser.getAttributeValue(i);
        }

      }

    }
    else if ((lowerPath.startsWith(resultPath)) && (path.length() > resultPath.length()))
    {
      // The length check skips the result element's own attributes; only elements below a row are
      // handled.
      thisIndex = this.xmlParser.getAttributeCount();

      for (int i = 0; i < thisIndex; i++)
      {
        // Example: attribute "name" on element "ownerid" sets column "ownerid_name"; a lookup's "type" (its entity) sets "ownerid_logicalname".
        if (CrmFetchRetriever.addParty(this.request, lowerPath, elementName, this.xmlParser.getAttributeName(i).equals("type") ? CrmConstants.PARTY_TYPES_SUFFIX : CrmConstants.PARTY_NAMES_SUFFIX, this.xmlParser.getAttributeValue(i))) continue;
        // Attributes that addParty does not consume become columns: "type" maps to the
        // logical-name suffix, and any other attribute to the element name, an underscore and the
        // attribute name.
        header = elementName + (this.xmlParser.getAttributeName(i).equals("type") ? CrmConstants.LOGICAL_NAME_SUFFIX : "_" + this.xmlParser.getAttributeName(i));
        this.request.setOutput(header, this.xmlParser.getAttributeValue(i));
      }
    }
  }
}
