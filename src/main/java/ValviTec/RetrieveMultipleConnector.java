/*
 * Queries a CRM web service with a RetrieveMultiple SOAP call and turns the response into one
 * output record per returned entity. execute reads the paging and limit inputs. It then either
 * builds a QueryExpression body from the templates (sendQuery, buildColumnSet, buildPageInfo,
 * buildEnvelope) or wraps caller-supplied fetch XML (buildAttributeXml), and both paths hand the
 * reply to initXmlParser. The parse callbacks processStart and processEnd route into the private
 * processStart and processText, which share per-attribute state fields and write values through
 * output.setOutput. A record is pushed only when the next entity or totalrecordcount element
 * starts, so values accumulate until then.
 */
package ValviTec;

import java.util.Hashtable;

/**
 * Runs a RetrieveMultiple query against MSCRM and outputs one record for each
 * entity in the response.
 *
 */
public class RetrieveMultipleConnector extends SoapRequestBuilder implements ResponseHandler
{
  /**
   * All paths are lower case because processText and processStart lower-case the element path
   * before comparing; valueValuePath and aliasedValuePath are the same string, told apart only by
   * currentAttrType.
   */
  private static String strResultPath = "/envelope/body/retrievemultipleresponse/retrievemultipleresult";
  private static String totalCountPath = strResultPath+"/totalrecordcount";
  private static String moreRecordsPath = strResultPath+"/morerecords";
  private static String pagingCookiePath = strResultPath+"/pagingcookie";
  private static String entitiesPath = strResultPath+"/entities";
  private static String entityPath = entitiesPath+"/entity";
  private static String attributePairPath = entityPath+"/attributes/keyvaluepairofstringanytype";
  private static String attributeKeyPath = attributePairPath+"/key";
  private static String attributeValuePath = attributePairPath+"/value";
  private static String valueValuePath = attributePairPath+"/value/value";
  private static String valueIdPath = attributePairPath+"/value/id";
  private static String valueLogicalNamePath = attributePairPath+"/value/logicalname";
  private static String valueNamePath = attributePairPath+"/value/name";
  private static String linkedEntityAttrPairPath = attributePairPath+"/value/entities/entity/attributes/keyvaluepairofstringanytype";
  private static String linkedAttrKeyPath = attributePairPath+"/value/entities/entity/attributes/keyvaluepairofstringanytype/key";
  private static String linkedValueIdPath = attributePairPath+"/value/entities/entity/attributes/keyvaluepairofstringanytype/value/id";
  private static String linkedValueLogicalNamePath = attributePairPath+"/value/entities/entity/attributes/keyvaluepairofstringanytype/value/logicalname";
  private static String linkedValueNamePath = attributePairPath+"/value/entities/entity/attributes/keyvaluepairofstringanytype/value/name";
  private static String entityLogicalNamePath = attributePairPath+"/value/entitylogicalname";
  private static String attributeLogicalNamePath = attributePairPath+"/value/attributelogicalname";
  private static String aliasedValuePath = attributePairPath+"/value/value";
  private static String aliasedValueValuePath = aliasedValuePath+"/value";
  private static String aliasedIdPath = aliasedValuePath+"/id";
  private static String aliasedLogicalNamePath = aliasedValuePath+"/logicalname";
  private static String aliasedNamePath = aliasedValuePath+"/name";
  private static String formattedValuesPath = entityPath+"/formattedvalues";
  private static String formattedKeyPath = formattedValuesPath+"/keyvaluepairofstringstring/key";
  private static String formattedValuePath = formattedValuesPath+"/keyvaluepairofstringstring/value";
  /**
   * Request context captured in execute; every parsed value is written through it.
   */
  private ConnectorRequest output;
  /**
   * Set once the entities element starts; until then, an ending element equal to RESULTS_TAG is
   * treated as a missing result.
   */
  private boolean inEntities = false;
  /**
   * While true, entity starts push nothing; execute sets it true and the end of the first entity
   * sets it false, so each later entity start pushes the record built before it.
   */
  private boolean foundEntity = true;
  /**
   * Lower-cased text of the morerecords element, compared with "true" when deciding whether to
   * emit rows@next.
   */
  private String moreRecords = "false";
  private String pagingCookie = "";
  private String currentAttrName = "";
  private String currentAttrType = "";
  private String aliasedType = "";
  /**
   * Records pushed so far, seeded from RESULTS_RETURNED so that a later page continues the count
   * against maxRecords.
   */
  private int recordCount = 0;
  /**
   * -1 means no limit; otherwise pushing stops once recordCount reaches this value.
   */
  private int maxRecords = 0;
  private int pageNumber = 1;
  private String orderBy = "";
  /**
   * Accumulators for entitycollection values, with each item followed by SEPARATOR; they are
   * cleared when the attribute pair ends.
   */
  private String linkedIDs = "";
  private String linkedNames = "";
  private String linkedLogicalNames = "";
  private String linkedEntityName = "";
  private String aliasEntityName = "";
  private String aliasAttributeName = "";
  /**
   * Maps an attribute key (dots replaced by hyphens for aliased values) to the output name that
   * receives its formatted label; cleared at the end of each entity.
   */
  private Hashtable optionSetValues = new Hashtable();
  /**
   * When true, option set values are reported as the formatted text from the formattedvalues
   * section instead of the raw number.
   */
  private boolean returnFormatted = false;

  /**
   * Format for the SOAP envelope for this request.
   */
  private static String soapEnvelopeTemplate =
    "\n" +
    "  <soap:Body>\n" +
    "    <RetrieveMultiple xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\">\n" +
    "      <query i:type=\"b:QueryExpression\"\n" +
    "      xmlns:b=\"http://schemas.microsoft.com/xrm/2011/Contracts\"\n" +
    "      xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">%3$s%5$s\n" +
    "        <b:EntityName>%1$s</b:EntityName>\n" +
    "        <b:Orders>%2$s\n" +
    "        </b:Orders>%4$s\n" +
    "      </query>\n" +
    "    </RetrieveMultiple>\n" +
    "  </soap:Body>\n" +
    "</soap:Envelope>";

  /**
   * Format for the PageInfo segment of the SOAP envelope.
   */
  private static String pageInfoTemplate =
    "\n" +
    "         <b:PageInfo>\n" +
    "           <b:Count>%1$s</b:Count>\n" +
    "           <b:PageNumber>%2$s</b:PageNumber>\n" +
    "           <b:PagingCookie>%3$s</b:PagingCookie>\n" +
    "           <b:ReturnTotalRecordCount>true</b:ReturnTotalRecordCount>\n" +
    "         </b:PageInfo>";

  /**
   * Format for the OrderExpression segment of the SOAP envelope.
   */
  private static String orderTemplate =
    "\n" +
    "           <b:OrderExpression>\n" +
    "              <b:AttributeName>%1$s</b:AttributeName>\n" +
    "              <b:OrderType>%2$s</b:OrderType>\n" +
    "           </b:OrderExpression>";

  /**
   * Format for the ColumnSet segment of the SOAP envelope.
   */
  private static String columnSetTemplate =
    "\n" +
    "        <b:ColumnSet>\n" +
    "          <b:AllColumns>%1$s</b:AllColumns>\n" +
    "          <b:Columns>%2$s\n" +
    "          </b:Columns>\n" +
    "        </b:ColumnSet>";

  /**
   * Format for the string values of the Column segment of the SOAP envelope.
   */
  private static String columnTemplate =
    "\n" +
    "              <arr:string xmlns:arr=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">%1$s</arr:string>";

  /**
   * Describes the inputs and outputs of this connector.
   *
   * @return an XML tag containing the description of the dynamic connector.
   */
  public String describe()
  {
    // Concatenates fixed input and output definitions, with the parent's securityInputDefs right
    // after the opening info tag; the result does not depend on any request state.
    StringBuffer describeOut = new StringBuffer();

    describeOut.append("<rsb:info                      desc='Returns information about all entities and their columns in MSCRM.'>");
    describeOut.append(securityInputDefs);
    describeOut.append("<input name='entityset'        desc='The entity set to search.' required='true' />");
    describeOut.append("<input name='select'           desc='Specifies a sub set of properties to return.' default='*' />");
    describeOut.append("<input name='orderby'          desc='Determines what values are used to order a collection of records.' />");
    describeOut.append("<input name='pagesize'         desc='Determines what the return number of entity per page.' default='50'/>");
    describeOut.append("<input name='pagecount'        desc='The page number of results currently being read.' />");
    describeOut.append("<input name='resultsreturned'  desc='Number of results already returned.' />");
    describeOut.append("<input name='cookiestring'     desc='A cookie string pertaining to the next set of results.' />");
    describeOut.append("<input name='query'            desc='Query XML that specifies the object to query, the fields to return, and any conditions.' />");
    describeOut.append("<input name='top'              desc='Determines the maximum number of records to return.' />");
    describeOut.append("<input name='cache:*'          desc='The metedata of each columns.' />");
    describeOut.append("<input name='timeout'           desc='Timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' />");
    describeOut.append("<input name='proxy_server'      desc='IP Address or host name of the proxy server used for the request.' source='proxy_server' /><input name='proxy_auto'        desc='Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' /><input name='proxy_port'        desc='Port number of the proxy server.' source='proxy_port' /><input name='proxy_user'        desc='User ID used to authenticate with the proxy server.' source='proxy_user' /><input name='proxy_password'    desc='Password used to authenticate with the proxy server.' source='proxy_password' /><input name='proxy_authscheme'  desc='The proxy server&apos;s authentication scheme.'  values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' /><input name='proxy_authtoken'   desc='The proxy authentication token.' /><input name='proxy_ssltype'     desc='The proxy server&apos;s SSL type.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>");
    describeOut.append("<input name='firewall_server'   desc='IP Address or host name of the firewall.' source='firewall_host' /><input name='firewall_port'     desc='Port number of the firewall.' source='firewall_port' /><input name='firewall_user'     desc='User ID used to authenticate with the firewall.' source='firewall_user' /><input name='firewall_password' desc='Password used to authenticate with the firewall.' source='firewall_password' /><input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>");
    describeOut.append("<input name='logfile'           desc='The connector will log the exchange/transferred data to this file.'/>");
    describeOut.append("");
    describeOut.append("<output name='*'             desc='Output varies depending on the type of entity.' />");
    describeOut.append("</rsb:info>");

    return describeOut.toString();
  }

  /**
   * Executes the dynamic connector.
   *
   * @param request the context for this connector's request.
   * @exception ConnectorException  			Thrown for movement failure of source to output.
   */
  public void execute(ConnectorRequest request)
    throws ConnectorException
  {
    // Stored first because the parse callbacks triggered later in this call write through output.
    output = request;

    initAuthentication(request);
    // Reset on every call; RESULTS_RETURNED, when given, continues the count of an earlier page so
    // that top applies across pages.
    recordCount = 0;

    if(!StringUtil.isNullOrEmpty(output.getAttribute(CrmConstants.RESULTS_RETURNED))) {
      recordCount = StringUtil.toInt(output.getAttribute(CrmConstants.RESULTS_RETURNED));
    }
    if(!StringUtil.isNullOrEmpty(output.getAttribute(CrmConstants.COOKIE_STRING))) {
      pagingCookie = output.getAttribute(CrmConstants.COOKIE_STRING);
    }
    if(!StringUtil.isNullOrEmpty(output.getAttribute(CrmConstants.PAGE_COUNT))) {
      // Without PAGE_COUNT the field keeps its current value; this number is sent in the request,
      // and one more than it is the page offered in rows@next.
      pageNumber = StringUtil.toInt(output.getAttribute(CrmConstants.PAGE_COUNT));
    }

    String top = output.getAttribute(CrmConstants.TOP);
    if(!StringUtil.isNullOrEmpty(top)) {
      // Example: top=3 with no RESULTS_RETURNED lets recordCount climb 1, 2, 3, after which no
      // further records are pushed.
      maxRecords = StringUtil.toInt(top);
    } else {
      maxRecords = -1; // no limit on documents returned
    }

    String pagesize = request.getAttribute(CrmConstants.PAGE_SIZE);
    if(StringUtil.isNullOrEmpty(pagesize)) {
      // Falls back to defaultPageSize as text, because the page size travels as a string into both
      // request builders.
      pagesize = ""+defaultPageSize;
    }

    returnFormatted = StringUtil.toBoolean(request.getAttribute(CrmConstants.RETURN_FORMATTED), false);

    String fetchXml = request.getAttribute(CrmConstants.FETCH_XML);
    // Re-armed so the first entity of this response is not pushed when it starts.
    foundEntity = true;

    // Without fetch XML the request is a QueryExpression on the entity set; with it, the fetch XML
    // is sent and the entity set, select, orderby and query inputs are not read.
    if (StringUtil.isNullOrEmpty(fetchXml)) {
      // orderBy holds the normalized entity set name, which sendQuery places in EntityName rather
      // than using it as a sort order.
      orderBy = normalizeEntitySet(request.getAttribute(CrmConstants.ENTITY_SET));
      sendQuery(request, orderBy, pagesize, ""+pageNumber, pagingCookie);
    }
    else {
      buildAttributeXml(request, pagesize, ""+pageNumber, pagingCookie);
    }

    // Runs only after the request and its parse are complete, when errorMessage holds the first
    // problem the callbacks recorded, if any.
    throwIfError("SearchException");
  }

  /**
   * Builds the full XML message and executes.
   *
   * @param request the context for this connector's request.
   * @param maxcount the maxcount this request returns.
   * @param pageno the pageno this request returns.
   * @param pagingcookie the pagingcookie to return.
   *
   * @exception ConnectorException              Thrown for movement failure of source to output.
   */
  private void buildAttributeXml(ConnectorRequest request, String maxcount, String pageno, String pagingcookie)
    throws ConnectorException
  {
    // Get fetchxml
    String fetchXml = request.getAttribute(CrmConstants.FETCH_XML);

    // Repeats the check from execute, so this method throws the CoreException-tagged error on its
    // own when fetch XML is absent.
    if(StringUtil.isNullOrEmpty(fetchXml)) {
      throw CrmFaultFactory.formatTagged("CoreException", "The fetchXML is null or empty.");
    }
    // Add the additional paging-cookie, page and count parameters to the fetchxml string.
    String soapBody = buildRetrieveMultipleBody(StringUtil.escapeXml(fetchXml.replace("<fetch ", "<fetch paging-cookie=\""+StringUtil.escapeXml(pagingcookie)+"\" page=\""+StringUtil.escapeXml(pageno)+"\" count=\""+StringUtil.escapeXml(maxcount)+"\" ").replace("\r\n","")));

    // soapBody has already received the paging values. Every "<fetch " gains paging-cookie, page
    // and count attributes, e.g. <fetch mapping="logical"> with page 2 and count 50 becomes <fetch
    // paging-cookie="..." page="2" count="50" mapping="logical">. A tag written as <fetch> without
    // a following space is left unchanged, and CRLF pairs are removed before the whole XML is
    // escaped.
    String tmpUrl = buildServiceUrl(authRealm);

    // check live id (or the Windows-credential channel) or not
    if (usesLiveIdAuth || useSoapAction)
    {
      // Decode the XML.
      initXmlParser(executeRequest(connectionProperties, tmpUrl, 
      		buildSoapAction("RetrieveMultiple", false), soapBody));
    }
    else
    {
      // Decode the XML.
      initXmlParser(postEnvelope(connectionProperties, null, tmpUrl, 
      			buildSoapEnvelope(request.getAttribute(CrmConstants.HEADER_INPUT), "RetrieveMultiple", tmpUrl, false) + soapBody));
    }
  }

  /**
   * Performs the RetrieveMultiple Query
   *
   * @param request the context for this connector's request.
   * @param orderby the entity name to query.
   * @param maxcount the maxcount this request returns.
   * @param pageno the pageno this request returns.
   * @param pagingcookie the pagingcookie to return.
   *
   * @exception ConnectorException              Thrown for movement failure of source to output.
   */
  protected void sendQuery(ConnectorRequest request, String orderby, String maxcount, String pageno, String pagingcookie)
    throws ConnectorException
  {
    // Build envelope to call this wsdl
    String soapBody = buildEnvelope(orderby, CrmConnection.buildOrderByClause(request, orderTemplate), buildColumnSet(request), buildPageInfo(maxcount, pageno, pagingcookie),
                                    request.getAttribute(CrmConstants.QUERY));

    // With usesLiveIdAuth or useSoapAction, the body goes out through executeRequest with a
    // RetrieveMultiple SOAP action. Otherwise the output of buildSoapEnvelope is prepended and the
    // whole string is posted. Either way, as in buildAttributeXml, the reply is handed to
    // initXmlParser.
    String tmpUrl = buildServiceUrl(authRealm);

    // check live id (or the Windows-credential channel) or not
    if (usesLiveIdAuth || useSoapAction)
    {
      // Decode the XML.
      initXmlParser(executeRequest(connectionProperties, tmpUrl, 
      		buildSoapAction("RetrieveMultiple", false), soapBody));
    }
    else
    {
      // Decode the XML.
      initXmlParser(postEnvelope(connectionProperties, null, tmpUrl, 
      			buildSoapEnvelope(request.getAttribute(CrmConstants.HEADER_INPUT), "RetrieveMultiple", tmpUrl, false) + soapBody));
    }
  }

/**
 * Builds the RetrieveMultiple SOAP body.
 *
 * @param objectName the entity name to query.
 * @param orderby orderExpression segment to use.
 * @param columns ColumnSet segment to use.
 * @param pageinfo PageInfo segment to use.
 * @param query additional query segment to use, may be null.
 *
 * @return the SOAP body to send.
 */
private String buildEnvelope(String objectName, String orderby, String columns, String pageinfo, String query)
{
  // The arguments fill the placeholders: %1 is the escaped entity name in EntityName, %2 the order
  // expressions, %3 the ColumnSet and %5 the raw query right after the query tag, and %4 the
  // PageInfo after Orders. A null query becomes an empty string, and the query is inserted without
  // escaping. The template starts at soap:Body but closes soap:Envelope, so whatever is sent ahead
  // of it must open the envelope.
  return String.format(soapEnvelopeTemplate, StringUtil.escapeXml(objectName), orderby, columns, pageinfo,( query == null ? "" : query));
}

/**
 * Builds XML for columnSet segment of the Soap Envelope body.
 *
 * @param request the ConnectorRequest to pull get 'Select'
 *
 * @return the ColumnSet segment to replace [Column] in the soap sendQuery template.
 */
protected String buildColumnSet(ConnectorRequest request)
  throws ConnectorException
{
  String select = request.getAttribute(CrmConstants.SELECT);
  String columns = "";

  // An empty select or "*" leaves columns empty, which sets AllColumns to true; otherwise each
  // comma-separated name becomes one escaped arr:string, e.g. "name,revenue" gives two entries
  // with AllColumns false.
  if(!StringUtil.isNullOrEmpty(select) && !select.equals("*")) {
    // split does not trim, so "name, revenue" keeps a leading space in the second column; a select
    // made only of commas yields no entries and falls back to all columns.
    String[] columnarray = select.split(",");
    for (int i = 0; i < columnarray.length; i++){
      columns = columns + String.format(columnTemplate, StringUtil.escapeXml(columnarray[i]));
    }
  }

  return String.format(columnSetTemplate, StringUtil.isNullOrEmpty(columns)?"true":"false", columns);

}
/**
 * Builds XML for pageinfo sgment of the Soap Envelope body.
 *
 * @param maxcount the maxcount this request returns.
 * @param pageno the pageno this request returns.
 * @param pagingcookie the pagingcookie to return.
 *
 * @return the Page segment to replace [PageInfo] in the soap sendQuery template.
 */
private String buildPageInfo(String maxcount, String pageno, String pagingcookie)
{
  // Every value is escaped. ReturnTotalRecordCount is fixed to true, and the start of a
  // totalrecordcount element in the reply is what pushes the last buffered record in processStart.
  return String.format(pageInfoTemplate, StringUtil.escapeXml(maxcount), StringUtil.escapeXml(pageno), StringUtil.escapeXml(pagingcookie));
}

/**
 * Handles the collected text of the current element, then forwards to the parent.
 *
 * @param uri the namespace uri.
 * @param localName the element name withut namespace handling.
 * @param qName the element name with namespace.
 * @param isCData boolean value indicating if the value is a CDATA section.
 */
@Override
public void processEnd(String uri, String localName, String qName, boolean isCData)
{
  try {
    // The element's text is handled before the parent's end processing; any exception is caught so
    // parsing goes on, and only the first failure is kept in errorMessage.
    handleText(pathBuffer.toString(), currentElementName, textBuffer.toString());
    super.processEnd(uri, localName, qName, isCData);
  } catch(Exception e) {
    if (StringUtil.isNullOrEmpty(errorMessage)) {
      errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[]{StringUtil.describeException(e)});
    }
  }
}

/**
 * Forwards to the parent, then handles the attributes of the current element.
 *
 * @param uri the namespace uri.
 * @param localName the element name withut namespace handling.
 * @param qName the element name with namespace.
 * @param isCData boolean value indicating if the value is a CDATA section.
 */
@Override
public void processStart(String uri, String localName, String qName, boolean isCData)
{
  try {
    // The order is the reverse of processEnd: the parent sees the start before handleStart reads
    // pathBuffer and currentElementName, and failures are caught with only the first one kept.
    super.processStart(uri, localName, qName, isCData);
    handleStart(pathBuffer.toString(), currentElementName);
  } catch(Exception e) {
    if (StringUtil.isNullOrEmpty(errorMessage)) {
      errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[]{StringUtil.describeException(e)});
    }
  }
}

/**
 * Check for text values in the XML response.
 *
 * @param element the full XML path of the element.
 * @param path the element name.
 * @param data the text of the element.
 *
 * @exception ConnectorException            Thrown to exit if data failed to save.
 */
protected void handleText(String element, String path, String data)
  throws ConnectorException
{
  // Overridable hook whose default routes to the private processText, so a subclass can replace
  // text handling while the parse callbacks stay the same.
  processText(element, path, data);
}

/**
 * Check for the attributes of an element in the XML response.
 *
 * @param element the full XML path of the element.
 * @param path the element name.
 *
 * @exception ConnectorException            Thrown to exit if data failed to save.
 */
protected void handleStart(String element, String path)
  throws ConnectorException
{
  // Overridable hook whose default routes to the private processStart overload that takes the path
  // and name.
  processStart(element, path);
}

/**
 * Get attribute values and field type from the response XML.
 *
 * @param element the full XML path of the element.
 * @param path the element name.
 * @param data the text of the element.
 *
 * @exception ConnectorException            Thrown to exit if data failed to save.
 */
private void processText(String element, String path, String data)
  throws ConnectorException
{
  // Lower-cased so the path can match the lower-case constants whatever the casing in the
  // response.
  element = element.toLowerCase();
  // currentAttrType comes from the type attribute read in processStart and is "" when none was
  // seen; the empty type and the simple types all take the text of the value element itself.
  if (currentAttrType.equals("") || currentAttrType.equals("bigint") || currentAttrType.equals("boolean") ||
      currentAttrType.equals("calendarrules") || currentAttrType.equals("datetime") ||
      currentAttrType.equals("decimal") || currentAttrType.equals("double") ||
      currentAttrType.equals("int") || currentAttrType.equals("managedproperty") ||
      currentAttrType.equals("memo") || currentAttrType.equals("partylist") ||
      currentAttrType.equals("string") || currentAttrType.equals("guid") ||
      currentAttrType.equals("virtual"))
  {
    // Simple types hold their value directly in the value element.
    if(element.equals(attributeValuePath)){
      output.setOutput(currentAttrName, data);
    }
  }
  else if (currentAttrType.equals("money"))
  {
    // Money keeps its amount in a nested value element.
    if(element.equals(valueValuePath)){
      output.setOutput(currentAttrName, data);
    }
  }
  else if (currentAttrType.equals("optionsetvalue"))
  {
    if(element.equals(valueValuePath)){
      // With returnFormatted the raw number is not output; the attribute name is remembered
      // instead, so the formatted label found later under formattedvalues is written under that
      // name.
      if (returnFormatted)
      {
        optionSetValues.put(currentAttrName, currentAttrName);
      }
      else
      {
        output.setOutput(currentAttrName, data);
      }
    }
  }
  else if (currentAttrType.equals("entityreference"))
  {
    // Each part of the reference goes to its own output, named by appending ID_SUFFIX,
    // LOGICAL_NAME_SUFFIX or NAME_SUFFIX to the attribute key.
    if(element.equals(valueIdPath)){
      output.setOutput(currentAttrName + CrmConstants.ID_SUFFIX, data);
    }
    else if(element.equals(valueLogicalNamePath)) {
      output.setOutput(currentAttrName + CrmConstants.LOGICAL_NAME_SUFFIX, data);
    }
    else if(element.equals(valueNamePath)) {
      output.setOutput(currentAttrName + CrmConstants.NAME_SUFFIX, data);
    }
  }
  else if (currentAttrType.equals("entitycollection"))
  {
    // The key of each linked attribute pair decides whether its values are collected. Only pairs
    // whose key equals LIST_ENTITY contribute, and the three lists are emitted when the outer
    // attribute pair ends.
    if(element.equals(linkedAttrKeyPath)) {
      linkedEntityName = data.toLowerCase();
    }
    if(linkedEntityName.equals(CrmConstants.LIST_ENTITY) && element.equals(linkedValueIdPath)) {
      linkedIDs += data + CrmConstants.SEPARATOR;
    }
    else if(linkedEntityName.equals(CrmConstants.LIST_ENTITY) && element.equals(linkedValueLogicalNamePath)) {
      linkedLogicalNames += data + CrmConstants.SEPARATOR;
    }
    else if(linkedEntityName.equals(CrmConstants.LIST_ENTITY) && element.equals(linkedValueNamePath)) {
      linkedNames += data + CrmConstants.SEPARATOR;
    }
  }
  else if (currentAttrType.equals("aliasedvalue"))
  {
    // Two output names are used. One is the alias built from the entitylogicalname and
    // attributelogicalname texts stored earlier, e.g. account and name give account_name. The
    // other is the key with dots turned into hyphens, e.g. a.name gives a-name.
    String currentAlias = aliasEntityName+"_"+aliasAttributeName;
    String format_name=StringUtil.replace(currentAttrName,".","-");

    // Both value levels are checked, because the data may sit in either depending on nesting.
    // Empty text writes nothing, and an aliased option set is registered under format_name so a
    // later formatted label can reach the alias output.
    if(element.equals(aliasedValuePath) || element.equals(aliasedValueValuePath)) {
      if (!StringUtil.isNullOrEmpty(data)){
        output.setOutput(currentAlias, data);
        output.setOutput(format_name, data);
      }
      if (aliasedType.equals("optionsetvalue") && returnFormatted){
        optionSetValues.put(format_name, currentAlias);
      }
    }
    else if(element.equals(entityLogicalNamePath)) {
      // Stored for the currentAlias of value elements that follow.
      aliasEntityName = data;
    }
    else if(element.equals(attributeLogicalNamePath)) {
      aliasAttributeName = data;
    }
    else {
      // Any other path is read only for aliased entity references, using aliasedType from the
      // nested value's type attribute.
      if (aliasedType.equals("entityreference"))
      {
        if(element.equals(aliasedIdPath)) {
          output.setOutput(currentAlias + CrmConstants.ID_SUFFIX, data);
        }
        else if(element.equals(aliasedLogicalNamePath)) {
          output.setOutput(currentAlias + CrmConstants.LOGICAL_NAME_SUFFIX, data);
        }
        else if(element.equals(aliasedNamePath)) {
          output.setOutput(currentAlias + CrmConstants.NAME_SUFFIX, data);
        }
      }
    }
  }

  // Reset variables
  if (element.equals(attributeKeyPath)) {
    // The key's text names the attribute for the value elements that follow in the same pair.
    currentAttrName = data;
  }
  else if(element.equals(linkedEntityAttrPairPath)) {
    // Ending a linked pair clears the linked key, so the next pair's key decides again.
    linkedEntityName = "";
  }
  else if(element.equals(attributePairPath)) {
    if (currentAttrType.equals("entitycollection"))
    {
      // An entitycollection attribute always produces these three outputs; when no LIST_ENTITY
      // values were collected, each one is an empty string.
      output.setOutput(currentAttrName + CrmConstants.LINKED_IDS_SUFFIX, linkedIDs);
      output.setOutput(currentAttrName + CrmConstants.LINKED_LOGICAL_NAMES_SUFFIX, linkedLogicalNames);
      output.setOutput(currentAttrName + CrmConstants.LINKED_NAMES_SUFFIX, linkedNames);
    }
    currentAttrName = "";  // Reset at the end of each attribute.
    currentAttrType = "";  // Reset at the end of each attribute.
    linkedIDs = "";
    linkedLogicalNames = "";
    linkedNames = "";
  }
  // An entity was found; clear the option set values of the record.
  else if(element.equals(entityPath)){
    // Clearing foundEntity at the end of an entity allows processStart to push the record at the
    // next entity or totalrecordcount start.
    foundEntity = false;
    optionSetValues.clear();
  }
  else if(element.equals(moreRecordsPath)) {
    // Only records pushed after this element has been parsed can carry rows@next.
    moreRecords = data.toLowerCase();
  }
  else if(element.equals(pagingCookiePath)){
    // Stored lower-cased; it becomes the cookie part of rows@next.
    pagingCookie = data.toLowerCase();
  }
  else if ((element.equals(CrmConstants.RESULTS_TAG) && inEntities==false)) {
    // Any earlier error is kept; this one applies only when the RESULTS_TAG element ends before an
    // entities element has started.
    if(StringUtil.isNullOrEmpty(errorMessage)) {
      errorMessage =
        "The result could not be obtained from the response XML.";
    }
  }
  else if(returnFormatted && element.equals(formattedKeyPath)) {
    // Inside formattedvalues the key reuses currentAttrName, which was cleared when the last
    // attribute pair ended.
    currentAttrName = data;
  }
  else if(returnFormatted && element.equals(formattedValuePath)) {
    // Looks up the key with dots replaced by hyphens, and only keys registered as option sets get
    // their label written, under the stored output name; e.g. plain statuscode writes its label to
    // statuscode, and aliased a.status finds a-status and writes to its alias.
    String key=StringUtil.replace(currentAttrName,".","-");
    if (optionSetValues.size() > 0 && optionSetValues.containsKey(key)){
      String attrname=optionSetValues.get(key).toString();
      if (!StringUtil.isNullOrEmpty(attrname)){
        output.setOutput(attrname, data);
      }
    }
  }
}

/**
 * Set 'inEntities' when the entities element is first encountered and fire endRecord
 * for each successive entity element. Get the current attribute's type attribute.
 *
 * @param element the full XML path of the element.
 * @param path the element name.
 *
 * @exception ConnectorException            Thrown to exit if data failed to save.
 */
private void processStart(String element, String path)
  throws ConnectorException
{
  // Lower-cased for the same path comparison as in processText.
  element = element.toLowerCase();
  // Remember that the entities element was found.
  if(element.equals(entitiesPath)) {
    inEntities = true;
  }
  else if(element.equals(attributeValuePath)) {
    // The type attribute of a pair's value element sets currentAttrType; if several attributes are
    // named type, the last one wins, and a missing type leaves currentAttrType as it was.
    int numAttr = xmlParser.getAttributeCount();
    if (numAttr > 0)
    {
      for (int attrCt = 0; attrCt < numAttr; attrCt++)
      {
        if (xmlParser.getAttributeName(attrCt).toLowerCase().equals("type"))
        {
          currentAttrType = xmlParser.getAttributeValue(attrCt).toLowerCase();
          // e.g. a type of a:EntityReference is lower-cased to a:entityreference and passed
          // through stripNamespacePrefix before processText compares it with bare names.
          currentAttrType = stripNamespacePrefix(currentAttrType);
        }
      }
    }
  }
  else if(element.equals(valueValuePath)) {
    // The nested value's type becomes aliasedType, which the aliasedvalue branch uses to treat the
    // inner data as an option set or an entity reference; it is set for every nested value,
    // whatever the outer type.
    int numAttr = xmlParser.getAttributeCount();
    if (numAttr > 0) {
      for (int attrCt = 0; attrCt < numAttr; attrCt++) {
        if (xmlParser.getAttributeName(attrCt).toLowerCase().equals("type")) {
          aliasedType = xmlParser.getAttributeValue(attrCt).toLowerCase();
          aliasedType = stripNamespacePrefix(aliasedType);
        }
      }
    }
  }
  else if(foundEntity==false && (element.equals(entityPath) || element.equals(totalCountPath))) {
    // Pushes the record built since the last push while the limit allows, e.g. with top=2 and
    // recordCount 0 the second entity start pushes record 1, the third pushes record 2, and later
    // starts push nothing.
    if(maxRecords==-1 || maxRecords>recordCount) {
      ++recordCount;
      // rows@next packs the new count, next page number and cookie, separated by CRLF, e.g. 50, 2
      // and the cookie after the 50th record of page 1; it is set only while more records exist
      // and the limit leaves room for another.
      if(moreRecords.equals("true") && (maxRecords>recordCount || maxRecords==-1)) {
        output.setOutput("rows@next", recordCount +"\r\n"+ (pageNumber+1) +"\r\n"+ pagingCookie);
      }
      output.pushOutput();
    }
  }
}
}
