/*
 * Runs a query against the CRM service for one table and pushes each returned record as an output
 * row. execute resolves the internal table name, loads column metadata into columnMappings and
 * per-column type hints, then does one of three things: builds FetchXML (with an optional join
 * link-entity and aggregate attributes), sends a query-expression request, or forwards FetchXML
 * supplied by the caller. Each service call passes this as the handler, and results, cleared
 * before the call, collects the rows delivered to storeSecurityData. Each row is then flattened
 * into output columns, with picklist values looked up and composite keys joined.
 */
package ValviTec;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

public class QueryExecutor extends CrmRequestOperation implements ExecutableProcedure, ResponseHandler
{
    /**
     * Rows gathered by storeSecurityData for the latest service call; execute clears it before
     * each call and reads it right after.
     */
    Vector results = new Vector();
    /**
     * ColumnInfo2 entries picked from the column metadata; they decide which values are renamed or
     * looked up when rows are emitted.
     */
    Vector columnMappings = new Vector();

    public void execute(ConnectorRequest context) throws ConnectorException
    {
        initialize(context);

        MetadataService metadataService = (MetadataService)context.getService("language.service");
        // The parsed query; its keys (limit, isJoin, AGGREGATE, JoinTable, JoinType, the
        // JOIN_CRITERIA pair, JOIN_QUERY, FetchXML and the MSCRM ones) drive the rest of execute.
        AttributeMetadata queryService = metadataService.getMetadata("_query");

        Boolean useDisplayName = StringUtil.toBoolean(connection.get("usedisplaynames"), false);
        Boolean useSimpleName = StringUtil.toBoolean(connection.get("usesimplenames"), false);

        OperationFactory factory = OperationFactory.create(deploymentType);

        // Authentication is ensured before the first service call below.
        ensureAuthenticated(factory);

        // Get the proper name for the table being queried.
        results.clear();

        // Asks the entity handler for the table list; the loop below takes the first entry whose
        // tablename equals the Table attribute ignoring case and uses its internal name for both
        // entityset and query:table.
        requestParams.set("tablename", context.getAttribute("Table"));
        ((ExecutorContext)context).execute(new EntityHandler(), requestParams, this);

        for (int i = 0; i < results.size(); i++)
        {
            FormatItem columnObject = (FormatItem)results.get(i);

            if (columnObject.get("tablename").toLowerCase().equals(context.getAttribute("Table").toLowerCase()))
            {
                requestParams.set("entityset", matchTableName(columnObject.get("internaltablename")));
                requestParams.set("query:table", matchTableName(columnObject.get("internaltablename")));
                break;
            }
        }

        // When no entry matched, the table attribute itself goes through matchTableName instead.
        if (StringUtil.isNullOrEmpty(requestParams.get("entityset")))
        {
            requestParams.set("entityset", matchTableName(context.getAttribute("table")));
            requestParams.set("query:table", matchTableName(context.getAttribute("table")));
        }

        // Defaults to true, so picklist values go through lookupPicklistCode and joins request
        // usepicklistvalue unless the connection sets this false.
        boolean useNameForPickListValue = StringUtil.toBoolean(connection.get("UseNameForPickListValue"), true);

        String keyColumnName = "";
        String keyDisplayName = "";

        results.clear();

        ((ExecutorContext)context).execute(new EntityColumnMetadata(), requestParams, this);

        for (int i = 0; i < results.size(); i++)
        {
            FormatItem columnObject = (FormatItem)results.get(i);

            // Type and both names are lowercased here, so keyDisplayName, keyColumnName and output
            // column names all use lowercase forms.
            ColumnInfo2 columnInfo = new ColumnInfo2();
            columnInfo.dataSourceDataType = columnObject.get("datasourcedatatype").toLowerCase();
            columnInfo.internalColumnName = columnObject.get("internalcolumnname").toLowerCase();
            columnInfo.columnName = columnObject.get("columnname").toLowerCase();
            columnInfo.values = columnObject.get("values");

            // With neither display nor simple names, or when internal and display names already
            // agree, only picklist columns (non-empty values) and key columns are mapped, since
            // other values already reach the row under their raw names via addAttributes;
            // otherwise every column is mapped so it is output under its display name.
            if (!useDisplayName && !useSimpleName || columnInfo.internalColumnName.equals(columnInfo.columnName))
            {
                if (!StringUtil.isNullOrEmpty(columnInfo.values) || columnObject.get("iskey").equals("true"))
                {
                    columnMappings.add(columnInfo);
                }
            }
            else
            {
                columnMappings.add(columnInfo);
            }

            String key = columnObject.get("internalcolumnname");

            // Composite key names containing valueSeparator get no type hint.
            if (!key.contains(valueSeparator))
            {
                // Lookup, Owner and Customer columns ending in _id are cached without that suffix,
                // e.g. owner_id becomes cache:owner; the type comparison is case-sensitive while
                // the suffix test ignores case.
                if ((columnObject.get("datasourcedatatype").equals("Lookup") ||
                     columnObject.get("datasourcedatatype").equals("Owner") ||
                     columnObject.get("datasourcedatatype").equals("Customer")) && key.toLowerCase().endsWith("_id"))
                {
                    key = key.substring(0, key.length() - 3);
                }

                // Stores each column's data type in requestParams under cache:<name> so the later
                // fetch or query call receives it.
                requestParams.set("cache:"+key, columnObject.get("datasourcedatatype"));
            }

            // If several columns are flagged as key, the last one seen wins.
            if (columnObject.get("iskey").equals("true"))
            {
                keyDisplayName = columnInfo.internalColumnName;
                keyColumnName = columnInfo.columnName;
            }
        }

        int pageSize = 5000;

        if (!StringUtil.isNullOrEmpty(connection.get("pagesize")))
        {
            pageSize = StringUtil.toInt(connection.get("pagesize"));
        }

        int top = 5000;

        if (!StringUtil.isNullOrEmpty(queryService.get("limit")))
        {
            top = StringUtil.toInt(queryService.get("limit"));
            requestParams.set("top", queryService.get("limit"));
        }

        // Page size shrinks to the limit only when it is smaller: with no pagesize set and limit
        // 100, pageSize 5000 and top 100 make pagesize 100; a limit of 10000 leaves 5000 per page.
        if (StringUtil.isNullOrEmpty(requestParams.get("pagecount")) && top > 0 && top < pageSize)
        {
            requestParams.set("pagesize", top+"");
        }

        // FetchXML is the default; only a QueryMethod of queryexpression, in any case, switches to
        // the select/query/orderby request.
        boolean selected = true;

        if (!StringUtil.isNullOrEmpty(connection.get("QueryMethod")))
        {
            if (connection.get("QueryMethod").toLowerCase().equals("queryexpression"))
            {
                selected = false;
            }
        }

        // Check if it is a join query
        boolean isJoinQuery = false;

        String linkFields = "";
        String fromField = "";
        String joinTable = "";
        String joinType = "";

        String fullJoinTable = "";
        String joinField = "";

        isJoinQuery = StringUtil.toBoolean(queryService.get("isJoin"), false);

        // Any non-empty AGGREGATE text counts as aggregate; the same text is later inserted
        // verbatim as attributes of the fetch element.
        boolean aggregate = StringUtil.isNullOrEmpty(queryService.get("AGGREGATE")) ? false : true;
        if (StringUtil.isNullOrEmpty(context.getAttribute("fetchxml"))) {

            if (selected || aggregate) // FetchXML supported; a QueryExpression cannot aggregate
            {
                String linkEntityXml = "";

                if (isJoinQuery)
                {
                    String fetchXml = "";

                    String entityName = requestParams.get("entityset").toLowerCase();
                    joinTable = queryService.get("JoinTable").toLowerCase();

                    String linkSource = queryService.get("JOIN_CRITERIA_LEFT").toLowerCase();
                    String linkDestination = queryService.get("JOIN_CRITERIA_RIGHT").toLowerCase();

                    joinType = queryService.get("JoinType").toLowerCase();

                    // The criteria may name the tables in either order; each side is matched by
                    // table-name prefix and the table name plus dot is removed. Example: entityset
                    // account, JoinTable contact, left account.accountid and right
                    // contact.parentcustomerid give fromField accountid and linkFields
                    // parentcustomerid.
                    if (linkSource.startsWith(entityName) && linkDestination.startsWith(joinTable))
                    {
                        fromField = linkSource.replace(entityName + ".", "");
                        linkFields = linkDestination.replace(joinTable + ".", "");
                    }
                    else if (linkSource.startsWith(joinTable) && linkDestination.startsWith(entityName))
                    {
                        linkFields = linkSource.replace(joinTable + ".", "");
                        fromField = linkDestination.replace(entityName + ".", "");
                    }
                    else
                    {
                        // Neither order matches the two tables, so the join is rejected before any
                        // request is sent.
                        throw CrmFaultFactory.formatTagged("ExecuteSelectException",
                                "The table specified in the JOIN criteria does not match the tables in the JOIN.", new Object[0]);
                    }
            
                    // from names the joined table's column and to the main entity's column; the
                    // tag is left open so the join type can add link-type before closing it.
                    fetchXml = "    <link-entity from='" + linkFields + "' intersect='true' name='" + joinTable
                        + "' to='" + fromField + "' visible='true' ";

                    // Only INNER, NATURAL and LEFT JOIN are supported.
                    if (joinType.equalsIgnoreCase("inner") || joinType.equalsIgnoreCase("natural"))
                    {
                        fetchXml += ">\r\n";
                    }
                    else if (joinType.equalsIgnoreCase("left") || joinType.equalsIgnoreCase("left outer"))
                    {
                        fetchXml += "link-type='outer'>\r\n";
                    }
                    else {

                        throw CrmFaultFactory.formatTagged("ExecuteSelectException",
                            "{0} JOIN is not supported in the current version.", new Object[] { joinType.toUpperCase() });
                    }

                    // JOIN_QUERY supplies the elements placed inside the linked entity.
                    fetchXml += queryService.get("JOIN_QUERY");
                    fetchXml += ("    </link-entity>") + "\r\n";

                    if (useNameForPickListValue)
                    {
                        requestParams.set("usepicklistvalue", "true");
                    }

                    linkEntityXml = fetchXml;
                }

                // Full request: AGGREGATE attributes on fetch, the main entity's FetchXML body,
                // then any link-entity built above.
                String fetchXml =
                        "<fetch version=\"1.0\" output-format=\"xml-platform\" mapping=\"logical\" distinct=\"false\" " + queryService.get("AGGREGATE") + " >\r\n" +
                        "  <entity name=\"" + requestParams.get("entityset") + "\">\r\n" +
                        queryService.get("FetchXML") +
                        linkEntityXml +
                        "  </entity>\r\n" +
                        "</fetch>";

                requestParams.set("fetchxml", fetchXml);

                results.clear();
                ((ExecutorContext)context).execute(factory.getFetchOperation(), requestParams, this);
            }
            else
            {
                // QueryExpression path: the select, filter and order parts are taken straight from
                // the parsed query.
                requestParams.set ("select", queryService.get("MSCRMSelect"));
                requestParams.set ("query", queryService.get("MSCRMQuery"));
                requestParams.set ("orderby", queryService.get("MSCRMOrderBy"));
                results.clear();
                ((ExecutorContext)context).execute(factory.getQueryOperation(), requestParams, this);
            }
        }
        else
        {
            // FetchXML from the caller is sent unchanged once it is shown to target the resolved
            // entity.
            String fetchXml = context.getAttribute("fetchxml");

            boolean isTableCorrect = true;
            // Only the XML is lowercased for the search, and single or double quotes around the
            // entity name are both accepted; if neither form is found, ExecuteSelectException
            // names the table.
            if (fetchXml.toLowerCase().indexOf("<entity name=\"" + requestParams.get("entityset") + "\">") < 0)
            {
                if (fetchXml.toLowerCase().indexOf("<entity name=\'" + requestParams.get("entityset") + "\'>") < 0)
                {
                    throw CrmFaultFactory.formatTagged("ExecuteSelectException",
                                "The FetchXML specified does not correspond to the {0} table selected. Select data from the same table as the FetchXML is designed to return data from."
                        , new Object[] {context.getAttribute("table")});
                }
            }

            requestParams.set("fetchxml", fetchXml);

            results.clear();
            ((ExecutorContext)context).execute(factory.getFetchOperation(), requestParams, this);
        }

        // Copy each returned entity into an output row.
        for (int i = 0; i < results.size(); i++)
        {
            FormatItem docrow = (FormatItem)results.elementAt(i);

            // Values for this record go into the output's current item; pushOutput at the end of
            // the iteration emits it.
            FormatItem row = ((DataRow)context.getOutput()).getItem();

            if (isJoinQuery)
            {
                String entityName = requestParams.get("entityset");

                joinTable = queryService.get("JoinTable").toLowerCase();

                HashMap columns = docrow.getAttributes();
                Enumeration keys = StringUtil.keys(columns);

                while (keys.hasMoreElements())
                {
                    String key = (String)keys.nextElement();
                    Vector values = (Vector)columns.get(key);

                    // The crm: prefix is removed before the column is classified.
                    String column = StringUtil.replace(key, "crm:", "");
                    // Only for aggregate queries: looks in JOIN_QUERY for an attribute whose alias
                    // equals this column and is grouped by, capturing its real name.
                    java.util.regex.Matcher grouped = !aggregate ? null
                        : java.util.regex.Pattern.compile("name=\"([^\"]+)\" alias=\"" + java.util.regex.Pattern.quote(column) + "\" groupby").matcher(queryService.get("JOIN_QUERY"));

                    // On premises, joined columns arrive prefixed with fromField_; fromField_id
                    // itself is left to the main-entity branch.
                    if (column.startsWith(fromField + "_") && !column.equalsIgnoreCase(fromField + "_id") && this.onPremise)
                    {
                        column = StringUtil.replace(column, fromField + "_", "");

                        // The join's own key column (linkFields, or joinTable plus id when
                        // linkFields is empty) becomes id, e.g. contact_parentcustomerid is output
                        // as contact_id.
                        if (column.equalsIgnoreCase(StringUtil.isNullOrEmpty(linkFields) ? joinTable + "id" : linkFields))
                        {
                            column = "id";
                        }

                        // Only the first value of each attribute is copied.
                        row.set(joinTable + "_" + column, values.get(0).toString());
                    }
                    else if (column.startsWith(joinTable + "_") && !this.onPremise) //online
                    {
                        // Online, joined columns arrive prefixed with the join table name instead
                        // of fromField.
                        column = StringUtil.replace(column, joinTable + "_", "");

                        if (column.equalsIgnoreCase(StringUtil.isNullOrEmpty(linkFields) ? joinTable + "id" : linkFields))
                        {
                            column = "id";
                        }

                        row.set(joinTable + "_" + column, values.get(0).toString());
                    }
                    else if (grouped != null && grouped.find())
                    {
                        // a joined column grouped by comes back under its alias alone
                        row.set(joinTable + "_" + grouped.group(1), values.get(0).toString());
                    }
                    else
                    {
                        // Main-entity columns: the entity's own id column, or the from field when
                        // it is also the key, is renamed id; every name gets the entity name as
                        // prefix.
                        if (column.equalsIgnoreCase(entityName + "id") ||
                            (column.equalsIgnoreCase(fromField) && fromField.equalsIgnoreCase(keyDisplayName)))
                        {
                            column = "id";
                        }

                        row.set(entityName + "_" + column, values.get(0).toString());

                        // For aggregate queries all raw attributes are copied into the row as well
                        // as the prefixed name.
                        if (aggregate) {

                            row.addAttributes(docrow.getAttributes());
                        }
                    }
                }
            }
            else {

                // Without a join the record's attributes are copied unchanged.
                row.addAttributes(docrow.getAttributes());
            }

            // Map the returned values to the output columns.
            for (int j = 0; j < columnMappings.size(); j++)
            {
                ColumnInfo2 columnInfo = (ColumnInfo2)columnMappings.elementAt(j);

                // Columns with no value in this record produce no output.
                if (StringUtil.isNullOrEmpty(docrow.get(columnInfo.internalColumnName)))
                {
                    continue;
                }

                // Picklist columns pass their type, the raw value and the stored values list to
                // lookupPicklistCode.
                if (useNameForPickListValue && !StringUtil.isNullOrEmpty(columnInfo.values))
                {
                    String DtName = columnInfo.dataSourceDataType;

                    context.setOutput(StringUtil.normalizeName(columnInfo.columnName),
                        lookupPicklistCode(DtName, docrow.get(columnInfo.internalColumnName), columnInfo.values));
                }
                else
                {
                    context.setOutput(StringUtil.normalizeName(columnInfo.columnName), docrow.get(columnInfo.internalColumnName));
                }
            }

            // Composite key: the value of each part named in keyDisplayName is read from the
            // record in order, joined with idSeparator, and output under the key column name.
            if (keyDisplayName.contains(valueSeparator))
            {
                String[] keyNames = StringUtil.split(keyDisplayName, valueSeparator);

                String key = "";

                for (int j = 0; j < keyNames.length; j++)
                {
                    if (j != 0)
                    {
                        key += idSeparator;
                    }

                    key += docrow.get(keyNames[j]);
                }

                context.setOutput(StringUtil.normalizeName(keyColumnName), key);
            }

            // The paging continuation marker is copied onto every output row.
            context.setOutput("rows@next", docrow.get("rows@next"));
            context.pushOutput();
        }
    }

    /**
     * Returns a fixed XML description of inputs and outputs.
     */
    public String describe()
    {
        StringBuffer doc = new StringBuffer();
        doc.append("<rsb:info                     desc='Executes a stored procedure.'>");
        doc.append("<input name='callerid'        desc='Caller Id.' />");
        doc.append("<input name='*'               desc='Inputs may vary for various operations.' />");
        doc.append("<output name='id'             desc='Id of the returned entity.' />");
        doc.append("<output name='*'              desc='Entities may be returned with many values.' />");
        doc.append("</rsb:info>");
        return doc.toString();
    }

    /**
     * Handler callback: appends the item of each delivered DataRow to results, which execute reads
     * after each service call.
     */
    public void storeSecurityData(AttributeMetadata inputval) throws ConnectorException
    {
        FormatItem row = ((DataRow)inputval).getItem();
        results.add(row);
    }
}
