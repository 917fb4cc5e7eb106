/*
 * Builds a CRM RetrieveMultiple SOAP request, either a QueryExpression envelope or a FetchXML
 * body, posts it, and turns the streamed response into output rows. execute reads the paging
 * inputs into fields and picks the search or fetch path, and the XML parser then drives
 * processStart and processEnd for each element. processStart reads attributes: the result's
 * more-records flag and paging cookie, plus each column's type, name and party data. processEnd
 * writes column values as outputs and pushes one row at the end of each business entity. The
 * lookup and party flags and strings are shared between the callbacks and cleared after each
 * column.
 */
package ValviTec;

import java.util.Hashtable;

public class RetrieveMultipleRequest extends CrmSoapRequestBuilder implements ResponseHandler {

    /**
     * Lowercase, because readElementAttributes lowercases the path before comparing; this
     * element's start tag carries the MoreRecords and PagingCookie attributes.
     */
    private static String resultPath = "/envelope/body/retrievemultipleresponse/retrievemultipleresult";
    /**
     * Each element at exactly this path is one returned record, and its direct children are the
     * record's columns.
     */
    private static String entityPath = RetrieveMultipleRequest.resultPath + "/businessentities/businessentity";

    private ConnectorRequest request;
    /**
     * Holds the text true or false. It is set from the result element's start tag, which precedes
     * the entities, so the value is known by the time each row is pushed.
     */
    private String moreRecords = "false";
    private String pagingCookie = "";
    /**
     * Running row count, seeded from resultsreturned so the numbering continues across pages.
     */
    private int recordCount = 0;
    /**
     * Maximum number of rows from the top input, or -1 for no limit.
     */
    private int totalCount = 0;
    private int pageNumber = 1;
    /**
     * Holds the normalized entity set name that execute passes to executeSearch as the entity.
     */
    private String pageLimit = "";
    private String partyIds = "";
    private String partyNames = "";
    private String partyTypes = "";
    private String lookupType = "";
    private String lookupName = "";
    /**
     * readElementAttributes sets these two flags when a column starts, and storeElementValue reads
     * and clears them when that column ends.
     */
    private boolean inActivityParty = false;
    private boolean inLookup = false;
    /**
     * Maps column names (lowercase keys) to types. It is filled once from entity metadata and then
     * used for every later column in this response.
     */
    private Hashtable attributeTypes = null;

    /**
     * Returns the metadata block listing this operation's inputs and outputs; connectionInputDefs
     * supplies the shared connection inputs.
     */
    public String describe() {
        StringBuffer sb = new StringBuffer();
        sb.append("<rsb:info                      desc='Returns information about all entities and their columns in MSCRM.'>");
        sb.append(connectionInputDefs);
        sb.append("<input name='entityset'        desc='The entity set to search.' required='true' />");
        sb.append("<input name='select'           desc='Specifies a sub set of properties to return.' default='*' />");
        sb.append("<input name='orderby'          desc='Determines what values are used to order a collection of records.' />");
        sb.append("<input name='pagesize'         desc='Determines what the return number of entity per page.' default='50'/>");
        sb.append("<input name='pagecount'        desc='The page number of results currently being read.' />");
        sb.append("<input name='resultsreturned'  desc='Number of results already returned.' />");
        sb.append("<input name='cookiestring'     desc='A cookie string pertaining to the next set of results.' />");
        sb.append("<input name='query'            desc='Query XML that specifies the object to query, the fields to return, and any conditions.' />");
        sb.append("<input name='top'              desc='Determines the maximum number of records to return.' />");
        sb.append("<input name='cache:*'          desc='The metedata of each columns.' />");
        sb.append("<input name='timeout'           desc='Timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' />");
        sb.append("<input name='proxy_server'      desc='IP Address or host name of the proxy server used for the request.' source='proxy_server' />" +
                "<input name='proxy_auto'        desc='Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' />" +
                "<input name='proxy_port'        desc='Port number of the proxy server.' source='proxy_port' />" +
                "<input name='proxy_user'        desc='User ID used to authenticate with the proxy server.' source='proxy_user' />" +
                "<input name='proxy_password'    desc='Password used to authenticate with the proxy server.' source='proxy_password' />" +
                "<input name='proxy_authscheme'  desc='The proxy server&apos;s authentication scheme.'  values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' />" +
                "<input name='proxy_authtoken'   desc='The proxy authentication token.' />" +
                "<input name='proxy_ssltype'     desc='The proxy server&apos;s SSL type.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>");
        sb.append("<input name='firewall_server'   desc='IP Address or host name of the firewall.' source='firewall_host' />" +
                "<input name='firewall_port'     desc='Port number of the firewall.' source='firewall_port' />" +
                "<input name='firewall_user'     desc='User ID used to authenticate with the firewall.' source='firewall_user' />" +
                "<input name='firewall_password' desc='Password used to authenticate with the firewall.' source='firewall_password' />" +
                "<input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>");

        sb.append("<input name='logfile'           desc='The connector will log the exchange/transferred data to this file.'/>");
        sb.append("");
        sb.append("<output name='*'             desc='Output varies depending on the type of entity.' />");
        sb.append("</rsb:info>");
        return sb.toString();
    }

    /**
     * Format slots: 1 entity name, 2 order elements, 3 column set, 4 page info, 5 extra query
     * text. The template ends with the closing soap:Envelope tag, so executeSearch appends it
     * after the header string.
     */
    private static String envelopeTemplate2 = "\n" +
            "   <soap:Body>\n" +
            "      <web:RetrieveMultiple>\n" +
            "         <web:query xsi:type=\"quer:QueryExpression\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
            "            xmlns:quer=\"http://schemas.microsoft.com/crm/2006/Query\">\n" +
            "            <quer:EntityName>%1$s</quer:EntityName>" +
            "%3$s" + //ColumnSet
            "%4$s" + //PageInfo
            "%5$s" +
            "\n" +
            "            <quer:Orders>%2$s\n" +
            "            </quer:Orders>\n" +
            "         </web:query>\n" +
            "      </web:RetrieveMultiple>\n" +
            "   </soap:Body>\n" +
            "</soap:Envelope>";
    /**
     * Slots: 1 page size, 2 page number, 3 paging cookie, each XML-escaped by executeSearch before
     * formatting.
     */
    private static String pageInfoTemplate = "\n" +
            "            <quer:PageInfo>\n" +
            "               <quer:Count>%1$s</quer:Count>\n" +
            "               <quer:PageNumber>%2$s</quer:PageNumber>\n" +
            "               <quer:PagingCookie>%3$s</quer:PagingCookie>\n" +
            "            </quer:PageInfo>";
    private static String orderTemplate = "\n" +
            "               <quer:Order>\n" +
            "                  <quer:AttributeName>%1$s</quer:AttributeName>\n" +
            "                  <quer:OrderType>%2$s</quer:OrderType>\n" +
            "               </quer:Order>";
    private static String allColumnsTemplate = "\n" +
            "            <quer:ColumnSet xsi:type=\"quer:AllColumns\"/>";
    private static String columnSetTemplate = "\n" +
            "            <quer:ColumnSet xsi:type=\"quer:ColumnSet\">\n" +
            "              <quer:Attributes>%1$s\n" +
            "               </quer:Attributes>\n" +
            "            </quer:ColumnSet>";
    private static String attributeTemplate = "\n" +
            "                <quer:Attribute>%1$s</quer:Attribute>";

    /**
     * Reads the paging inputs into fields, posts either a QueryExpression search or a FetchXML
     * query, and raises any collected error. recordCount is reset to 0 and totalCount to -1 when
     * their inputs are empty, while pageNumber and pagingCookie keep their current values.
     */
    public void execute(ConnectorRequest request) throws ConnectorException {

        String orderBy;

        this.request = request;
        initAuthentication(request);

        recordCount = 0;

        if (!StringUtil.isNullOrEmpty(this.request.getAttribute(CrmConstants.RESULTS_RETURNED))) {
            recordCount = StringUtil.toInt(this.request.getAttribute(CrmConstants.RESULTS_RETURNED));
        }

        if (!StringUtil.isNullOrEmpty(this.request.getAttribute(CrmConstants.COOKIE_STRING))) {
            pagingCookie = this.request.getAttribute(CrmConstants.COOKIE_STRING);
        }

        if (!StringUtil.isNullOrEmpty(this.request.getAttribute(CrmConstants.PAGE_COUNT))) {
            pageNumber = StringUtil.toInt(this.request.getAttribute(CrmConstants.PAGE_COUNT));
        }

        // Example: top 120 stops pushing rows once recordCount reaches 120; with no top the value
        // is -1, meaning no limit.
        String total = this.request.getAttribute(CrmConstants.TOP);
        if (!StringUtil.isNullOrEmpty(total)){
            totalCount = StringUtil.toInt(total);
        } else {
            totalCount = -1;
        }

        String limit = request.getAttribute(CrmConstants.PAGE_SIZE);

        // An empty pagesize falls back to defaultPageSize, turned into a string.
        if (StringUtil.isNullOrEmpty(limit)) {
           limit = ""+defaultPageSize;
        }

        // Without a query input, the entity set is searched with a QueryExpression; orderBy here
        // receives the entity set attribute, not an ordering.
        if (StringUtil.isNullOrEmpty(request.getAttribute(CrmConstants.QUERY))) {
            orderBy = request.getAttribute(CrmConstants.ENTITY_SET);
            pageLimit = normalizeEntitySet(orderBy);
            executeSearch(request, pageLimit, limit, "" + pageNumber, pagingCookie);
        } else {
            //using Fetch xml
            buildAttributes(request, limit, "" + pageNumber, pagingCookie);
        }

        // Runs after the response has been posted and handed to the parser, so it follows all the
        // parse callbacks for this request.
        throwIfError("SearchException");
    }

    /**
     * Sends the caller's FetchXML to the Fetch endpoint, with paging attributes injected into its
     * fetch element.
     */
    private void buildAttributes(ConnectorRequest request, String limit, String pageNumber, String pageCookie) throws ConnectorException {
        String query = request.getAttribute(CrmConstants.QUERY);
        if (StringUtil.isNullOrEmpty(query))
            throw CrmFaultFactory.formatTagged("CoreException", "The fetchXML is null or empty.", new Object[]{});

        // Every occurrence of <fetch followed by a space gets the attributes inserted. For
        // example, <fetch mapping='logical'> becomes <fetch paging-cookie="" page="1" count="50"
        // mapping='logical'>, while a bare <fetch> is left unchanged.
        query = query.replace("<fetch ", "<fetch paging-cookie=\"" + StringUtil.escapeXml(pageCookie) + "\" page=\"" + StringUtil.escapeXml(pageNumber) + "\" count=\"" + StringUtil.escapeXml(limit) + "\" ");
        // Only CR LF pairs are removed; a lone LF stays.
        query = query.replace("\r\n", "");

        // The whole query is escaped because it travels as text inside the SOAP body that
        // buildFetchBody produces.
        query = StringUtil.escapeXml(query);

        String body = buildFetchBody(query);

        String endpoint = endpointUrl(authRealm, "Fetch");
        initXmlParser(postEnvelope(connectionProperties, null, endpoint, buildHeader(request.getAttribute(CrmConstants.HEADER_VALUE)) + body));
    }

    /**
     * Assembles the QueryExpression envelope: the order elements, column set, page info and extra
     * query text are formatted into envelopeTemplate2 and posted to the Search endpoint after the
     * header.
     */
    protected void executeSearch(ConnectorRequest request, String entity, String limit, String page, String cookie) throws ConnectorException {
        String orders;
        String columns;
        String pageInfo;

        orders = CrmConnection.buildOrderByClause(request, orderTemplate);

        columns = buildColumns(request);
        pageInfo = formatPageInfo(StringUtil.escapeXml(limit), StringUtil.escapeXml(page), StringUtil.escapeXml(cookie));

        // Inserted unescaped into slot 5, so it must already be valid XML; formatEnvelope turns
        // null into an empty string.
        String link = request.getAttribute(CrmConstants.EXTRA_QUERY);

        String envelope = formatEnvelope(StringUtil.escapeXml(entity), orders, columns, pageInfo, link);
        String endpoint = endpointUrl(authRealm, "Search");
        initXmlParser(postEnvelope(connectionProperties, null, endpoint, buildHeader(request.getAttribute(CrmConstants.HEADER_VALUE)) + envelope));
    }

    /**
     * Example: select name,revenue yields two Attribute elements wrapped in columnSetTemplate.
     * Values are not trimmed, so name, revenue keeps the leading space before revenue.
     */
    protected String buildColumns(ConnectorRequest request) throws ConnectorException {
        String value = request.getAttribute(CrmConstants.SELECT);
        String ret = "";

        if (StringUtil.isNullOrEmpty(value) || value.equals("*")) {
            return allColumnsTemplate;
        } else {
            String[] attributes = value.split(",");
            for (int i = 0; i < attributes.length; i++) {
                ret += String.format(attributeTemplate, StringUtil.escapeXml(attributes[i]));
            }
        }
        // Reached with an empty result when select consists only of commas: a single comma splits
        // into no pieces, so all columns are requested.
        if (StringUtil.isNullOrEmpty(ret)) {
            ret = allColumnsTemplate;
        } else {
            ret = String.format(columnSetTemplate, ret);
        }
        return ret;
    }

    private String formatEnvelope(String entity, String orders, String columnSet, String pageInfo, String linkedEntity) {
        return String.format(envelopeTemplate2, entity,
                orders, columnSet, pageInfo, (linkedEntity == null) ? "" : linkedEntity);
    }

    private String formatPageInfo(String count, String pageNumber, String cookie) {
        return String.format(pageInfoTemplate, count, pageNumber, cookie);
    }

    /**
     * The element's text is handled before the parent's processEnd pops it. Only the first exception
     * message is kept in parseError, and parsing continues.
     */
    @Override
    public void processEnd(String namespaceURI, String localName, String rawName, boolean isXmlns) {
        try {
            String path = pathBuffer.toString();
            String name = currentElementName;
            String text = textBuffer.toString();
            handleElement(path, name, text);
            super.processEnd(namespaceURI, localName, rawName, isXmlns);
        } catch (Exception e) {
            if (StringUtil.isNullOrEmpty(errorMessage)) {
                errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[]{StringUtil.describeException(e)});
            }
        }
    }

    /**
     * The parent's processStart runs first, so path and name include the element just started.
     */
    @Override
    public void processStart(String namespaceURI, String localName, String rawName, boolean delete) {
        try {
            super.processStart(namespaceURI, localName, rawName, delete);

            String path = pathBuffer.toString();

            String name = currentElementName;

            handleElementAttributes(path, name);
        } catch (Exception e) {
            if (StringUtil.isNullOrEmpty(errorMessage)) {
                errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[]{StringUtil.describeException(e)});
            }
        }
    }

    protected void handleElement(String elementPath, String elementName, String text) throws ConnectorException {
        storeElementValue(elementPath, elementName, text);
    }

    protected void handleElementAttributes(String elementPath, String elementName) throws ConnectorException {
        readElementAttributes(elementPath, elementName);
    }

    /**
     * Handles the end of an element. Paths under the entity path are reduced to the part after it,
     * so .../businessentity/to/activityparty/partyid becomes to/activityparty/partyid, a
     * three-piece party id whose text is appended to partyIds. A single-name remainder marks a
     * column ending, and an exact match marks a record ending.
     */
    private void storeElementValue(String elementPath, String elementName, String text) throws ConnectorException {
        String[] pieces;

        // Only the prefix test ignores case; the stripped remainder keeps its original case, and
        // its pieces are compared in lowercase.
        if (elementPath.toLowerCase().startsWith(entityPath)) {
            if (elementPath.length() > entityPath.length()) {
                elementPath = elementPath.substring(entityPath.length() + 1, elementPath.length());
                if (elementPath.contains("/")) {
                    pieces = elementPath.split("/");
                    if (pieces.length == 3) {
                        if (pieces[1].toLowerCase().equals("activityparty")) {
                            if (pieces[2].toLowerCase().equals("partyid")) {
                                partyIds += text + CrmConstants.VALUE_SEPARATOR;
                            }
                        }
                    }
                } else {
                    // Each branch writes the column's outputs, and the shared state below is then
                    // cleared so the next column starts fresh. A party list writes three suffixed
                    // outputs joined by VALUE_SEPARATOR, a lookup writes id, name and type, and a
                    // plain column writes its text.
                    if (inActivityParty) {
                        elementName = elementPath; // the party list ending, not the last party element started
                        request.setOutput(elementName + CrmConstants.PARTY_IDS_SUFFIX, partyIds);
                        request.setOutput(elementName + CrmConstants.PARTY_TYPES_SUFFIX, partyTypes);
                        request.setOutput(elementName + CrmConstants.PARTY_NAMES_SUFFIX, partyNames);
                    } else if (inLookup) {
                        request.setOutput(elementName + CrmConstants.LOOKUP_ID_SUFFIX, text);
                        request.setOutput(elementName + CrmConstants.LOOKUP_NAME_SUFFIX, lookupName);
                        request.setOutput(elementName + CrmConstants.LOOKUP_TYPE_SUFFIX, lookupType);
                    } else {
                        request.setOutput(elementName, text);
                    }
                    inActivityParty = false;
                    inLookup = false;
                    partyIds = "";
                    partyTypes = "";
                    partyNames = "";
                    lookupName = "";
                    lookupType = "";
                }
            } else if (elementPath.length() == entityPath.length()) {
                // Example with top 2: the first entity makes recordCount 1 and, if more records
                // exist, sets rows@next; the second makes it 2 without rows@next; a third is
                // skipped because 2 > 2 is false.
                if (totalCount == -1 || totalCount > recordCount) {
                    recordCount++;
                    if (moreRecords.equals("true")) {
                        if (totalCount > recordCount || totalCount == -1) {
                            // The value holds the running count, the next page number and the
                            // current paging cookie separated by CRLF. These are the same three
                            // quantities that execute reads from RESULTS_RETURNED, PAGE_COUNT and
                            // COOKIE_STRING.
                            request.setOutput("rows@next", recordCount + "\r\n" + (pageNumber + 1) + "\r\n" + pagingCookie);
                        }
                    }
                    request.pushOutput();
                }
            }
        }
    }

    /**
     * Handles the start of an element, with the path lowercased. The result element sets
     * moreRecords (1 means true) and pagingCookie. A party id start marks inActivityParty and
     * appends its type and name attributes. A column start decides whether the column is a lookup
     * and records its type and name attributes.
     */
    private void readElementAttributes(String elementPath, String elementName) throws ConnectorException {
        elementPath = elementPath.toLowerCase();
        if (elementPath.equals(resultPath)) {
            int count = xmlParser.getAttributeCount();
            for (int i = 0; i < count; i++) {
                if (xmlParser.getAttributeName(i).toLowerCase().equals("morerecords")) {
                    moreRecords = (xmlParser.getAttributeValue(i).equals("1") ? "true" : "false");
                } else if (xmlParser.getAttributeName(i).equals("PagingCookie")) {
                    pagingCookie = xmlParser.getAttributeValue(i);
                }
            }
        } else if (elementPath.startsWith(entityPath)) {
            if (elementPath.length() > entityPath.length()) {
                elementPath = elementPath.substring(entityPath.length() + 1, elementPath.length());
                if (elementPath.contains("/")) {
                    String[] pieces = elementPath.split("/");
                    if (pieces.length == 3) {
                        if (pieces[1].toLowerCase().equals("activityparty")) {
                            if (pieces[2].toLowerCase().equals("partyid")) {
                                inActivityParty = true;
                                int count = xmlParser.getAttributeCount();
                                if (count > 0) {
                                    for (int i = 0; i < count; i++) {
                                        if (xmlParser.getAttributeName(i).toLowerCase().equals("type")) {
                                            partyTypes += xmlParser.getAttributeValue(i) + CrmConstants.VALUE_SEPARATOR;
                                        } else if (xmlParser.getAttributeName(i).toLowerCase().equals("name")) {
                                            partyNames += xmlParser.getAttributeValue(i) + CrmConstants.VALUE_SEPARATOR;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    String caption = "";
                    String value;
                    // Type lookup order before metadata is loaded: cache:<column>, then
                    // cache:<column> with the lookup id suffix, then with the party ids suffix.
                    // Entity metadata is fetched only when all three are empty.
                    if (attributeTypes == null) {
                        value = request.getAttribute("cache:" + elementName);
                        if (StringUtil.isNullOrEmpty(value)) {
                            String typeByJoin = request.getAttribute("cache:" + elementName + CrmConstants.LOOKUP_ID_SUFFIX);
                            String typeByKey = request.getAttribute("cache:" + elementName + CrmConstants.PARTY_IDS_SUFFIX);

                            if (!StringUtil.isNullOrEmpty(typeByJoin)) {
                                value = typeByJoin;
                            } else if (!StringUtil.isNullOrEmpty(typeByKey)) {
                                value = typeByKey;
                            } else {
                                // Once describeEntity's map is stored in attributeTypes, later
                                // columns take the else branch below and skip the cache inputs.
                                EntityMetadataRequest connector = new EntityMetadataRequest();
                                String ret = connector.retrieve(request);
                                attributeTypes = describeEntity(request, ret);
                                value = (String) attributeTypes.get(elementName.toLowerCase());
                            }
                        } else {
                            // Only the plain cache value is lowercased; the suffixed cache values
                            // are compared as given.
                            value = value.toLowerCase();
                        }
                    } else {
                        value = (String) attributeTypes.get(elementName.toLowerCase());
                    }
                    if (!StringUtil.isNullOrEmpty(value)) {
                        // lookup, customer and owner columns are written at their end as id, name
                        // and type outputs instead of plain text.
                        if (value.equals("lookup") || value.equals("customer") || value.equals("owner")) {
                            inLookup = true;
                        }
                    }
                    // type and name attributes are captured for every column, but
                    // storeElementValue emits them only when inLookup is set.
                    int count = xmlParser.getAttributeCount();
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            if (xmlParser.getAttributeName(i).toLowerCase().equals("type")) {
                                lookupType = xmlParser.getAttributeValue(i);
                            } else if (xmlParser.getAttributeName(i).toLowerCase().equals("name")) {
                                lookupName = xmlParser.getAttributeValue(i);
                            }
                        }
                    }
                }
            }
        }
    }

}
