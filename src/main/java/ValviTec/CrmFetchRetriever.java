/*
 * Runs a FetchXML query through the CRM Execute SOAP call and turns the result document inside the
 * response into output rows. execute reads the paging inputs into fields and calls
 * buildAttributeXml, which adds paging attributes to the fetch element, sends the request and
 * passes the response to initXmlParser; captureValue keeps the text found at valuePath in
 * resultValue. execute then parses that text with a RowReader. Both parses send element events
 * through processStart and processEnd to captureResult and captureValue, which write columns to
 * the shared request and push one row at the end of each result.
 */
package ValviTec;

import java.util.Hashtable;

public class CrmFetchRetriever extends SoapRequestBuilder implements
    ResponseHandler
{
  /**
   * Set at the start of execute; every capture method writes its outputs through it, so it must be
   * set before any parse runs.
   */
  private ConnectorRequest request;

  /**
   * Stays empty unless the response holds an element at valuePath; when it is empty, execute skips
   * the second parse.
   */
  private String resultValue = "";

  /**
   * Compared with a lowercased path, so it must stay all lowercase.
   */
  private static String valuePath = "/envelope/body/executeresponse/executeresult/results/keyvaluepairofstringanytype/value";

  private static String resultsetPath = "/resultset";

  /**
   * The end of an element at exactly this path marks the end of one row; deeper paths are that
   * row's columns.
   */
  private static String resultPath = resultsetPath + "/result";

  /**
   * Starts from the cookiestring input and is replaced by the resultset's paging-cookie attribute,
   * so rows@next carries the cookie for the page after this one.
   */
  private String pagingCookie = "";
  /**
   * The ExecuteFetch request whose result is the FetchXML result document read below; %1$s is the
   * escaped fetch XML.
   */
  private static String executeFetchTemplate = "\n  <soap:Body>\n    <Execute xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">"
      + "\n      <request i:type=\"a:ExecuteFetchRequest\" xmlns:a=\"http://schemas.microsoft.com/xrm/2011/Contracts\">"
      + "\n        <a:Parameters xmlns:b=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\">"
      + "\n          <a:KeyValuePairOfstringanyType><b:key>FetchXml</b:key><b:value i:type=\"c:string\" xmlns:c=\"http://www.w3.org/2001/XMLSchema\">%1$s</b:value></a:KeyValuePairOfstringanyType>"
      + "\n        </a:Parameters>\n        <a:RequestId i:nil=\"true\"/>\n        <a:RequestName>ExecuteFetch</a:RequestName>\n      </request>\n    </Execute>\n  </soap:Body>\n</soap:Envelope>";

  /**
   * Starts from the resultsreturned input and counts across pages, so the maxRows cap applies to
   * the running total, not just to this page.
   */
  private int rowsReturned = 0;

  /**
   * A value of -1 means no cap.
   */
  private int maxRows = 0;

  private int pageNumber = 1;

  /**
   * True only when the resultset start tag has morerecords="1"; only then does each row get
   * rows@next.
   */
  private boolean moreRecords = false;

  /**
   * Stays null until a describe-entity lookup succeeds. Once it is set, later columns are typed
   * from this map alone and the cache: attributes are no longer read.
   */
  private Hashtable attributeTypes = null;

  public CrmFetchRetriever()
  {

  }

  /**
   * Builds the rsb:info block that lists the accepted inputs, with the inherited
   * connectionInputDefs placed before the fetch-specific ones.
   */
  public String describe()
  {
    StringBuffer buf = new StringBuffer();
    buf
        .append("<rsb:info                      desc='Returns information about all entities and their columns in MSCRM.'>");
    buf.append(connectionInputDefs);

    buf
        .append("<input name='fetchXML'         desc='The XML to fetch.' required='true' />");
    buf
        .append("<input name='pagesize'         desc='Determines what the return number of entity per page.' default='50'/>");
    buf
        .append("<input name='pagecount'        desc='The page number of results currently being read.' />");
    buf
        .append("<input name='resultsreturned'  desc='Number of results already returned.' />");
    buf
        .append("<input name='cookiestring'     desc='A cookie string pertaining to the next set of results.' />");
    buf
        .append("<input name='timeout'           desc='Timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' />");
    buf
        .append("<input name='proxy_server'      desc='IP Address or host name of the proxy server used for the request.' source='proxy_server' />");
    buf.append("<input name='proxy_auto'        ");
    buf
        .append("desc='Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' />");
    buf
        .append("<input name='proxy_port'        desc='Port number of the proxy server.' source='proxy_port' />");
    buf
        .append("<input name='proxy_user'        desc='User ID used to authenticate with the proxy server.' source='proxy_user' />");
    buf
        .append("<input name='proxy_password'    desc='Password used to authenticate with the proxy server.' source='proxy_password' />");
    buf
        .append("<input name='proxy_authscheme'  desc='The proxy server&apos;s authentication scheme.'  ");
    buf
        .append("values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' />");
    buf
        .append("<input name='proxy_authtoken'   desc='The proxy authentication token.' />");
    buf
        .append("<input name='proxy_ssltype'     desc='The proxy server&apos;s SSL type.'  ");
    buf.append("values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>");
    buf
        .append("<input name='firewall_server'   desc='IP Address or host name of the firewall.' source='firewall_host' />");
    buf
        .append("<input name='firewall_port'     desc='Port number of the firewall.' source='firewall_port' />");
    buf
        .append("<input name='firewall_user'     desc='User ID used to authenticate with the firewall.' source='firewall_user' />");
    buf
        .append("<input name='firewall_password' desc='Password used to authenticate with the firewall.' source='firewall_password' />");
    buf.append("<input name='firewall_type'     ");
    buf
        .append("desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>");
    buf
        .append("<input name='logfile'           desc='The connector will log the exchange/transferred data to this file.'/>");
    buf.append("");
    buf
        .append("<output name='*'             desc='Output varies depending on the type of entity.' />");
    buf.append("</rsb:info>");
    return buf.toString();
  }

  public void execute(ConnectorRequest connectorRequest)
      throws ConnectorException
  {
    request = connectorRequest;// Set the reference to the request for capturing values.

    initAuthentication(connectorRequest);
    // Each paging input replaces a field only when it is present; otherwise the field keeps its
    // initial value (0 rows, empty cookie, page 1).
    if (!StringUtil.isNullOrEmpty(request.getAttribute(CrmConstants.RESULTS_RETURNED)))
    {
      rowsReturned = StringUtil.toInt(request.getAttribute(CrmConstants.RESULTS_RETURNED));
    }
    if (!StringUtil.isNullOrEmpty(request.getAttribute(CrmConstants.COOKIE_STRING)))
    {
      pagingCookie = request.getAttribute(CrmConstants.COOKIE_STRING);
    }
    if (!StringUtil.isNullOrEmpty(request.getAttribute(CrmConstants.PAGE_COUNT)))
    {
      pageNumber = StringUtil.toInt(request.getAttribute(CrmConstants.PAGE_COUNT));
    }
    String count = connectorRequest.getAttribute(CrmConstants.PAGE_SIZE);
    // With no pagesize input, the inherited defaultPageSize is sent as the count.
    if (StringUtil.isNullOrEmpty(count))
      count = defaultPageSize + "";
    String maxRowsText = request.getAttribute(CrmConstants.MAX_ROWS);
    if (!StringUtil.isNullOrEmpty(maxRowsText))
    {
      maxRows = StringUtil.toInt(maxRowsText);
    }
    else
    {
      maxRows = -1;
    }
    // The response is parsed inside this call, and that parse fills resultValue through
    // captureValue.
    buildAttributeXml(connectorRequest, count, pageNumber + "", pagingCookie);
    // Process the returned result set row by row.
    if (!StringUtil.isNullOrEmpty(resultValue))
    {
      // This object is passed in as the handler, so captureResult reads column attributes from
      // this RowReader while it parses.
      xmlParser = new RowReader(this);
      xmlParser.setValidate(false);
      xmlParser.parse(resultValue);

    }
  }

  private void buildAttributeXml(ConnectorRequest connectorRequest,
      String count, String page, String cookie) throws ConnectorException
  {
    // Adds the paging attributes to the fetch element and sends an ExecuteFetch request.
    String fetchXml = connectorRequest.getAttribute(CrmConstants.FETCH_XML);
    // A missing fetchXML input stops the call before anything is sent.
    if (StringUtil.isNullOrEmpty(fetchXml))
    {
      throw CrmFaultFactory.formatTagged("CoreException",
          "The fetchXML is null or empty.", new Object[0]);
    }
    // String.replace rewrites every "<fetch " with a trailing space; a tag written as "<fetch>"
    // gets no paging attributes. For example, page 2, count 50 and an empty cookie turn <fetch
    // mapping="logical"> into <fetch paging-cookie="" page="2" count="50" mapping="logical">.
    fetchXml = fetchXml.replace("<fetch ", "<fetch paging-cookie=\"" + StringUtil.escapeXml(cookie)
        + "\" page=\"" + page + "\" count=\"" + count + "\" ");
    fetchXml = fetchXml.replace("\r\n", "");
    // The whole fetch document is escaped because it travels as the text of a string-typed
    // b:value, not as child XML.
    fetchXml = StringUtil.escapeXml(fetchXml);

    String soapRequest = String.format(executeFetchTemplate, fetchXml);
    String url = buildServiceUrl(authRealm);
    // The template holds only the body and the closing envelope tag. When the SOAP-action flag is
    // off, the envelope built from the optional SOAP header input is put in front of it and sent
    // with postEnvelope; otherwise the body goes to executeRequest with an Execute action.
    if (useSoapAction)
    {
      String responseXml = executeRequest(connectionProperties, url,
          buildSoapAction("Execute", false), soapRequest);
      initXmlParser(responseXml);
    }
    else
    {
      String envelope = buildSoapEnvelope(connectorRequest
          .getAttribute(CrmConstants.SOAP_HEADER_INPUT), "Execute", url, false); // build the soap envelope.
      soapRequest = envelope + soapRequest;

      String responseXml = postEnvelope(connectionProperties, null, url,
          soapRequest);
      initXmlParser(responseXml);
    }
  }

  @Override
  public void processEnd(String uri, String localName,
      String qualifiedName, boolean isEmptyInputSource)
  {
    try
    {
      // This runs before super.processEnd, so it sees the path and text as they are before the
      // superclass handles the end tag.
      captureValue(this.pathBuffer.toString(), this.currentElementName, textBuffer.toString());

      super.processEnd(uri, localName, qualifiedName, isEmptyInputSource);
    }
    catch (Exception e)
    {
      // Only the first failure is kept in errorMessage; later ones are ignored and parsing goes
      // on.
      if (StringUtil.isNullOrEmpty(this.errorMessage))
      {
        this.errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[] { StringUtil
            .describeException(e) });
      }
    }
  }

  @Override
  public void processStart(String uri, String localName, String qualifiedName,
      boolean isEmptyInputSource)
  {
    try
    {
      // The superclass runs first so that pathBuffer already includes the element just started
      // when captureResult checks it.
      super.processStart(uri, localName, qualifiedName, isEmptyInputSource);

      captureResult(this.pathBuffer.toString(), this.currentElementName);

    }
    catch (Exception e)
    {
      if (StringUtil.isNullOrEmpty(this.errorMessage))
      {
        this.errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[] { StringUtil
            .describeException(e) });
      }
    }
  }

  protected void captureValue(String path, String fullPath, String value)
      throws ConnectorException
  {
    String attributeValue;
    attributeValue          = value;
    // Only the path is lowercased; fullPath keeps its case because it becomes the output name.
    path                    = path.toLowerCase();          
    if ( path.equals( valuePath ) )
    {      
      resultValue = attributeValue;
    }
    
    if ( path.equals( resultPath ) )
    {
      
      // rowsReturned advances with every emitted row, and rows@next is set only while moreRecords
      // is true. For example, 5 returned on page 1 with cookie C gives "6\r\n2\r\nC".
      if ( (maxRows == -1) || (maxRows > rowsReturned ) )
      {
        // The cap counts from resultsreturned: with maxRows 10 and resultsreturned 8, only two
        // more rows are pushed and later result ends push nothing.
        rowsReturned++;
        if (moreRecords)
        {
          request.setOutput("rows@next", rowsReturned + "\r\n" +
            (pageNumber + 1) + "\r\n" + pagingCookie);
        }
        // Emits the outputs set so far as one row.
        request.pushOutput();
      }
      
    }
    else if (path.startsWith( resultPath ))
    {
      // A true result means the element was taken as a party entry, or is not a column, so no
      // column output is written for it.
      if (addParty(request, path, fullPath, CrmConstants.PARTY_IDS_SUFFIX, value)) return;
      String attrType = "";
      // Dotted names get no type lookup and have "." turned into "_", so they never get the lookup
      // suffix.
      if ( fullPath.indexOf(".") == -1 )
      {
        // The type is looked up in this order: cache:<name>, then cache:<name> with the lookup
        // suffix, then with the secondary suffix, and last a describe-entity call.
        if (attributeTypes == null)
        {
          attrType = request.getAttribute("cache:" + fullPath);// Property can be null.
          if (StringUtil.isNullOrEmpty(attrType))
          {
            String lookupType = request.getAttribute("cache:" + fullPath + CrmConstants.LOOKUP_SUFFIX);
            String secondaryType = request.getAttribute("cache:" + fullPath + CrmConstants.SECONDARY_SUFFIX);
            if (!StringUtil.isNullOrEmpty(lookupType))
            {
              attrType = lookupType.toLowerCase();
            }
            else if (!StringUtil.isNullOrEmpty(secondaryType))
            {
              attrType = secondaryType.toLowerCase();
            }
            else
            {
              // perform a get describe entity call
              DescribeEntityOperation describer= new DescribeEntityOperation();
              String requestXml = "";
              try{
                requestXml =  describer.buildRequest(request);
                attributeTypes =
                    fetchEntityMetadata(request, requestXml);
                attrType = (String) attributeTypes.get(fullPath.toLowerCase());
              }
              catch(Exception e)
              {
                // On failure the column is treated as untyped and attributeTypes stays null, so
                // the next column tries the describe call again.
                attrType = "";
              }
            }
          }
          else
          {
            attrType = attrType.toLowerCase();
          }
        }
        else
        {
          // A name missing from the map gives null, which the empty check below treats like an
          // untyped column.
          attrType = (String) attributeTypes.get(fullPath.toLowerCase());
        }
      }
      else
      {
        fullPath = StringUtil.replace(fullPath, ".", "_");
      }

      // Only the types lookup, customer and owner get CrmConstants.LOOKUP_SUFFIX added to the
      // output name; every other type, or none, uses the plain column name.
      if ((!StringUtil.isNullOrEmpty(attrType))
          && (attrType.equals("lookup") || attrType.equals("customer") || attrType
              .equals("owner")))
      {
        request.setOutput(fullPath + CrmConstants.LOOKUP_SUFFIX, value);
      }
      else
      {
        request.setOutput(fullPath, value);
      }
    }
  }

  protected void captureResult(String path, String fullPath)throws ConnectorException
  {
    String xpath = path.toLowerCase();    
    // The resultset start tag comes before any result, so moreRecords and pagingCookie are set
    // before the first row is pushed.
    if (xpath.equals( resultsetPath ))    
    {
      int columnCount = xmlParser.getAttributeCount();
      int i;
      
      for (i=0; i<columnCount; i++)
      {        
        if ( xmlParser.getAttributeName( i ).equals( "morerecords" ))
        {          
          moreRecords = ( xmlParser.getAttributeValue( i ).equals( "1" ));
        }
        else if ( xmlParser.getAttributeName( i ).equals( "paging-cookie" ))
        {
          pagingCookie = xmlParser.getAttributeValue( i );
        }
      }      
    }
    else if (xpath.startsWith( resultPath ) && (path.length() > resultPath.length()))
    {
      int colCount;
      int i;

      colCount = xmlParser.getAttributeCount();            
      for (i=0; i<colCount; i++)
      {
        // For each attribute on a column start tag, a party entry first tries to take it (type
        // goes to the party types list, anything else to the names list). Otherwise type becomes
        // <column> plus the logical-name suffix and any other attribute becomes
        // <column>_<attribute>; for example, name on parentid gives parentid_name.
        if (!addParty(request, xpath, fullPath, xmlParser.getAttributeName(i).equals("type") ? CrmConstants.PARTY_TYPES_SUFFIX : CrmConstants.PARTY_NAMES_SUFFIX, xmlParser.getAttributeValue(i)))
        request.setOutput(
          fullPath + (xmlParser.getAttributeName( i ).equals("type") ? CrmConstants.LOGICAL_NAME_SUFFIX : "_" + xmlParser.getAttributeName( i )),
          xmlParser.getAttributeValue(i));
      }
    }
  }

  /**
   * Whether an element of a result row is part of a party list (result/list/activityparty/partyid,
   * or an element holding others, whose end the parser reports under the last element started).
   * A party's id, entity or name (value, under suffix) is added, followed by the separator, to the
   * list's _ids, _logicalnames or _names, as the QueryExpression readers give them.
   */
  static boolean addParty(ConnectorRequest request, String path, String elementName, String suffix, String value)
  {
    // A leading "/" makes the first piece empty, so /resultset/result/list/activityparty/x splits
    // into six pieces with the list name at index 3.
    String[] pieces = path.toLowerCase().split("/");
    if (pieces.length == 6 && pieces[4].equals("activityparty") && pieces[5].equals(CrmConstants.ACTIVITY_PARTY_KEY))
    {
      String name = pieces[3] + suffix;
      // Each value is added with a separator after it, so the list keeps a trailing separator; a
      // missing earlier value counts as "".
      request.setOutput(name, StringUtil.valueOrDefault(request.getOutput().get(name), "") + value + CrmConstants.VALUE_SEPARATOR);
    }
    // For example, /resultset/result/name with element name gives four pieces and a matching last
    // piece, so the result is false and the caller writes the column. Any path deeper than four
    // pieces returns true.
    return pieces.length > 4 || !pieces[pieces.length - 1].equals(elementName.toLowerCase());
  }
}
