/*
 * Translates a parsed SQL-style query held in a QueryContext2 into text for named template
 * keywords: comma lists of select and order names, FetchXML attribute, filter and order elements,
 * join type and join columns, and condition criteria XML in a 4.0 or a 2011 form. resolveValue
 * asks buildKeywordValue first and falls back to the base translator when the answer is null or
 * empty. Each buildKeywordValue call folds constant parts of the WHERE clause in place before
 * dispatching on the key. Query column names reach service names through AttributeMetadata
 * entries, and the shared aliasMap field lets alias prefixes be turned back into table names.
 */
package ValviTec;

import java.util.ArrayList;

public class CrmFetchXmlTranslator extends BaseQueryTranslator
{
    /**
     * Keyword names compared case-insensitively in buildKeywordValue. Only the first three are
     * added by getKeywords; FetchXML, JoinType, the two join-criteria names, AGGREGATE and the
     * literal JOIN_QUERY are still answered whenever resolveValue is called with them.
     */
    private static String orderByKeyword = "MSCRMOrderBy";
    private static String selectKeyword = "MSCRMSelect";
    private static String queryKeyword = "MSCRMQuery";
    private static String fetchXmlKeyword = "FetchXML";
    private static String joinTypeKeyword = "JoinType";
    private static String joinCriteriaLeftKeyword = "JOIN_CRITERIA_LEFT";
    private static String joinCriteriaRightKeyword = "JOIN_CRITERIA_RIGHT";
    private static String aggregateKeyword = "AGGREGATE";
    /**
     * Maps a table name (key) to its alias (value), as read by aliasMap.get(tableName) and by
     * reverseAlias. It is null until it is assigned from the query body in the FetchXML,
     * join-filter or join-criteria branches. While it is null, resolveAliasPath returns paths
     * unchanged.
     */
    private java.util.Hashtable<String, String> aliasMap;

    @Override
    public java.util.List<String> getKeywords()
    {
        // Extends the base translator's keyword list with the select, order-by and query keywords;
        // the list the base returns is the one that is modified and returned.
        java.util.List<String> names = super.getKeywords();

        names.add(CrmFetchXmlTranslator.orderByKeyword);
        names.add(CrmFetchXmlTranslator.selectKeyword);
        names.add(CrmFetchXmlTranslator.queryKeyword);

        return names;
    }


    @Override
    public String resolveValue(String key, QueryContext2 context) throws ConnectorException
    {
        // A null or empty result means the key is not handled here or produced nothing, e.g. the
        // query keyword without a WHERE clause, so the base translator gets a chance to supply the
        // value instead.
        String value = buildKeywordValue(key, context);
        if (value == null || value.length() <= 0)
        {
            value = super.resolveValue(key, context);
        }

        return value;
    }

    /**
     * Computes the constant scalar functions of the WHERE clause (a = SIGN(-4) is sent as a = '-1')
     * and folds comparisons of two literals: a clause that always holds is dropped, and one that
     * never holds becomes "key IS NULL", which no record meets (a combined key is left as it is).
     */
    private static void foldFilter(QueryContext2 context) throws Exception
    {
        // Both the body filter and the statement's where clause are folded, because the FetchXML
        // paths read the former and the query-criteria path reads the latter; each
        // buildKeywordValue call repeats this on the already folded trees.
        if (context.query != null && context.query.getBody() != null)
        {
            context.query.getBody().filter = fold(context.query.getBody().filter, context.attributes);
            context.query.statement.whereClause = fold(context.query.statement.whereClause, context.attributes);
        }
    }

    /**
     * Returns the filter to keep: null when no filter remains, the simplified FilterCondition, a
     * key IS NULL test when the whole filter can never hold, or the unchanged filter when there is
     * no single-column key to test.
     */
    private static FilterCondition fold(FilterCondition filter, java.util.List<AttributeMetadata> attributes) throws Exception
    {
        if (filter == null)
        {
            return null;
        }
        // The same resolver is handed to both steps, so scalar functions are first replaced by
        // their literal values and the result is then evaluated.
        ScalarFunctionResolver resolver = new ScalarFunctionResolver();
        filter.inlineFormulaValue(resolver);
        Object folded = filter.evaluate(resolver);
        // Anything other than Boolean.FALSE keeps the query running: a FilterCondition result
        // replaces the filter, and any other result, such as TRUE, removes it by returning null.
        if (!Boolean.FALSE.equals(folded))
        {
            return folded instanceof FilterCondition ? (FilterCondition) folded : null;
        }
        // The first key attribute whose internal name is not a combined key supplies the column
        // for the never-true test; a table whose keys are all combined keeps its original filter,
        // which is then sent as written.
        for (AttributeMetadata attribute : attributes)
        {
            if ("true".equalsIgnoreCase(attribute.get("iskey")) && !attribute.get("internalcolumnname").contains(CrmRequestOperation.valueSeparator))
            {
                // The IS operator with a Null-typed right operand is later rendered as a null
                // condition: IS maps to null in appendFetchCondition and to Null in
                // appendCrmComparison.
                return new ComparisonExpression(new ConditionValue(attribute.get("ColumnName"), ValueType.Identifier), "IS", new ConditionValue("", ValueType.Null));
            }
        }
        return filter;
    }

    private String buildKeywordValue(String key, QueryContext2 context) throws ConnectorException
    {
        try
        {
            java.util.List<AttributeMetadata> attributes = context.attributes;
            // Folding runs before every keyword, so the select, order, filter and join branches
            // below all see the simplified WHERE clause.
            foldFilter(context);

            // Builds a comma-separated list of service column names. Each query column takes the
            // first attribute whose ColumnName matches; its originalname and datasourcedatatype
            // are split in step on the value separator, so a combined key adds one entry per part,
            // each passed through stripTypeSuffix. E.g. originalname ParentCustomerId_Id with type
            // lookup gives parentcustomerid.
            if (key.equalsIgnoreCase(selectKeyword))
            {
                String selectList = "";
                if (context.query != null && context.query.getBody() != null && context.query.getBody().columns != null)
                {
                    for (QueryColumn column : context.query.getBody().columns)
                    {
                        for (AttributeMetadata attribute : attributes)
                        {
                            if (attribute.get("ColumnName") != null && StringUtil.namesMatch(
                                attribute.get("ColumnName"), column.name))
                            {
                                // An attribute without a data type contributes nothing, yet the
                                // break below still ends the search for that column, so later
                                // attributes with the same name are not tried.
                                if (!StringUtil.isNullOrEmpty(attribute.get("datasourcedatatype")))
                                {
                                    String[] types = StringUtil.split(attribute.get("datasourcedatatype"),
                                        CrmRequestOperation.valueSeparator);
                                    String[] names = StringUtil.split(attribute.get("originalname"),
                                        CrmRequestOperation.valueSeparator);


                                    for (int index2 = 0; index2 < names.length; index2++)
                                    {
                                        // A separator is written only once the list already holds
                                        // an entry, so the first name has no leading comma.
                                        if (selectList != "")
                                            selectList += ",";

                                        selectList += stripTypeSuffix(names[index2], types[index2]);
                                    }
                                }

                                break;
                            }
                        }
                    }
                }

                // Stays empty when no column matched, which sends resolveValue to the base
                // translator.
                return selectList;
            }
            else if (key.equalsIgnoreCase(orderByKeyword))
            {
                // Uses the same matching as the select list, but each name part gets the item's
                // direction appended: " asc", " desc", or nothing for any other direction. E.g. a
                // descending combined key of two parts yields two entries that both end in desc.
                String orderByList = "";

                if (context.query.statement != null && context.query.statement.orderBy != null)
                {
                    for (OrderItem order : context.query.statement.orderBy)
                    {
                        for (AttributeMetadata attribute : attributes)
                        {
                            if (attribute.get("ColumnName") != null && StringUtil.namesMatch(
                                attribute.get("ColumnName"), order.columnName))
                            {
                                if (!StringUtil.isNullOrEmpty(attribute.get("datasourcedatatype")))
                                {
                                    String[] types = StringUtil.split(attribute.get("datasourcedatatype"),
                                        CrmRequestOperation.valueSeparator);
                                    String[] names = StringUtil.split(attribute.get("originalname"),
                                        CrmRequestOperation.valueSeparator);
                                    String orderByType = "";

                                    if (order.direction == SortDirection.Desc)
                                        orderByType = " desc";

                                    if (order.direction == SortDirection.Asc)
                                        orderByType = " asc";

                                    for (int index2 = 0; index2 < names.length; index2++)
                                    {
                                        if (orderByList != "")
                                            orderByList += ",";

                                        orderByList += stripTypeSuffix(names[index2], types[index2]) + orderByType;
                                    }
                                }

                                break;
                            }
                        }
                    }
                }

                return orderByList;
            }
            else if (key.equalsIgnoreCase(queryKeyword))
            {
                // Builds condition criteria XML for the where clause of a column-select statement;
                // any other statement, or a missing where clause, yields an empty string, which
                // sends resolveValue to the base translator.
                StringBuilder queryBuilder = new StringBuilder();

                if ((context.query.statement instanceof ColumnSelectStatement)
                    && (context.query.statement.whereClause != null))
                {
                    boolean isCrm40 = false;

                    //Initialize the useNamesForPickList connection parameter.
                    boolean useNameForPickList = StringUtil.toBoolean(
                        context.properties.getProperty(CrmConnectionConfig.useNameForPickList), true);

                    // Spaces are removed before comparison, so a configured value such as CRM 4.0
                    // matches CRM4.0. With no CRMVersion property the default CRM2011 applies, and
                    // the crm4.0services flag then decides whether the 4.0 format is used.
                    String crmVersion = StringUtil.valueOrDefault(context.properties.getProperty("CRMVersion"),
                        "CRM2011").replace(" ", "");
                    //Retrieve the value for the crm4.0services property.
                    boolean crm40ServicesProperty = StringUtil.toBoolean(
                        context.properties.getProperty("crm4.0services"), false);

                    //If this is crm 4.0 (or no version is given), or crm 2011 that connects with the 4.0 services,
                    //use crm 4.0 xml.
                    if ((StringUtil.isNullOrEmpty(crmVersion) || crmVersion.equalsIgnoreCase("CRM4.0") || crmVersion.equalsIgnoreCase(
                        "CRM4.0IFD")) || ((crmVersion.equalsIgnoreCase("CRM2011") && crm40ServicesProperty)))
                        isCrm40 = true;

                    // isCriteria is true only at this top level, so the outer element is the
                    // namespaced Criteria element and every nested condition gets a plain filter
                    // wrapper.
                    appendCrmCondition(context.query.statement.whereClause, queryBuilder,
                        context.parameters, attributes, context.query.getBody().columns, true, isCrm40,
                        useNameForPickList);


                    return queryBuilder.toString();
                }
                else
                {
                    return "";
                }
            }
            else if (key.equalsIgnoreCase(fetchXmlKeyword))
            {
                // Builds the body of a single-entity FetchXML request: attribute elements, then
                // order elements, then one filter element, in that order in the returned string.
                String fetchXml = "";
                String condition = "";
                String orderBy = "";
                StringBuilder selectXmlBuilder = new StringBuilder();
                StringBuilder filterXmlBuilder = new StringBuilder();
                boolean isAggregate = false;
                // Counts the top-level select columns that isAggregate accepts; the count itself
                // is checked only under the 4.0 rules.
                int countFunctionNumber = 0;

                //Check to see if the statement contains aggregate functions or a group by.
                if (context.query.getBody().columns != null)
                {
                    for (QueryColumn column : (context.query.getBody().columns))
                    {
                        if (column instanceof QueryFunction)
                        {
                            if (context.properties.aggregateFunctions.isAggregate((QueryFunction) column))
                            {
                                isAggregate = true;
                                countFunctionNumber++;
                            }
                        }
                    }
                }

                // A GROUP BY without any aggregate function still switches to aggregate mode, so
                // plain columns are emitted with groupby and alias settings.
                if (context.query.statement.groupBy != null && context.query.statement.groupBy.size() > 0)
                    isAggregate = true;

                boolean isGroupBy = false;

                if (context.query.statement != null && context.query.statement.groupBy != null
                    && context.query.statement.groupBy.size() > 0)
                    isGroupBy = true;


                boolean isCrm40 = false;
                // Unlike the query-criteria branch, only the version text decides here: CRM4.0 or
                // CRM4.0IFD, ignoring case and spaces, selects the 4.0 rules, and the
                // crm4.0services flag is not consulted.
                String crmVersion = StringUtil.valueOrDefault(context.properties.getProperty("CRMVersion"),
                    "CRM2011");

                if (crmVersion.toLowerCase().replace(" ", "").equals("CRM4.0".toLowerCase())
                    || crmVersion.toLowerCase().replace(" ", "").equals("CRM4.0IFD".toLowerCase()))
                {
                    isCrm40 = true;
                }

                // The 4.0 rules accept at most one aggregate function and no GROUP BY; e.g. SELECT
                // COUNT(a), COUNT(b) gives a count of 2 and is rejected before any XML is built.
                if (isCrm40)
                {
                    if (isAggregate)
                    {
                        if (context.query.statement.groupBy != null && context.query.statement.groupBy.size() > 0)
                        {
                            throw CrmFaultFactory.formatTagged("QueryItemImplException",
                                "GROUP BY in the query is not supported by CRM 4.0.", new Object[0]);
                        }

                        if (countFunctionNumber > 1)
                        {
                            throw CrmFaultFactory.formatTagged("QueryItemImplException",
                                "CRM 4.0 does not support more than one aggregate function.", new Object[0]);
                        }
                    }
                }

                // aliasMap must be set before appendSelectColumn runs, since resolveAliasPath uses
                // it to turn an alias prefix into its table name.
                aliasMap = context.query.getBody().aliasMap;

                //Build the select criteria.
                if (context.query.getBody().columns != null)
                {
                    // Single-element array used as an output flag: appendSelectColumn sets it
                    // after writing all-attributes, and the remaining columns are skipped because
                    // that element already selects every attribute.
                    boolean allAttributes[] = new boolean[1];

                    for (QueryColumn column : (context.query.getBody().columns))
                    {
                        appendSelectColumn(column, context, selectXmlBuilder, attributes, isCrm40, isAggregate,
                            allAttributes);

                        if (allAttributes[0])
                            break;  //stop searching for columns.
                    }
                }

                //Initialize the useNamesForPickList connection parameter.
                boolean useNameForPickList = StringUtil.toBoolean(
                    context.properties.getProperty(CrmConnectionConfig.useNameForPickList), true);

                //Build the filter criteria.
                if ((context.query != null) && (context.query.getBody() != null)
                    && (context.query.getBody().filter != null))
                {
                    // nameOrAlias is the main table's alias if the map holds one, else its name;
                    // appendFetchCondition drops any qualified comparison whose prefix differs
                    // from this value, so conditions on joined tables stay out of this filter.
                    aliasMap = context.query.getBody().aliasMap;
                    String nameOrAlias = aliasMap.get(context.query.statement.tableName);

                    if (StringUtil.isNullOrEmpty(nameOrAlias))
                    {
                        nameOrAlias = context.query.statement.tableName;
                    }

                    appendFetchCondition(context.query.getBody().filter, filterXmlBuilder, context.parameters,
                        attributes, context.query.getBody().columns, "    ", useNameForPickList, nameOrAlias);

                    // The outer filter element is written only when at least one condition was
                    // emitted; comparisons on unknown columns or on other tables write nothing.
                    if (filterXmlBuilder.length() > 0)
                    {
                        condition += "    <filter>\r\n";
                        condition += filterXmlBuilder.toString();
                        condition += "    </filter>\r\n";
                    }
                }

                //Build the order criteria.
                if (context.query.statement != null && context.query.statement.orderBy != null)
                {
                    for (OrderItem order : context.query.statement.orderBy)
                    {
                        // Order items are lowercased. With joins present, only items prefixed by
                        // the main table name are used, and the prefix is removed before the
                        // attribute lookup, e.g. account.name becomes name.
                        String orderByCondition = order.columnName.toLowerCase();
                        String tableNameInStatement = context.query.statement.tableName.toLowerCase();

                        if (context.query.statement.joins == null  //Only support sort on alias in join case.
                            || context.query.statement.joins.size() == 0
                            || orderByCondition.startsWith(tableNameInStatement + ".")) // order by alias.column
                        {
                            if (orderByCondition.startsWith(tableNameInStatement + "."))
                                orderByCondition = StringUtil.replace(orderByCondition, tableNameInStatement + ".",
                                    "");

                            for (AttributeMetadata attribute : attributes)
                            {
                                if (attribute.get("ColumnName") != null && StringUtil.namesMatch(
                                    attribute.get("ColumnName"), orderByCondition))
                                {
                                    String[] values = StringUtil.split(attribute.get("internalcolumnname"),
                                        CrmRequestOperation.valueSeparator);
                                    String[] dataTypes = StringUtil.split(attribute.get("datasourcedatatype"),
                                        CrmRequestOperation.valueSeparator);

                                    // One order element is written per internal-name part, each
                                    // stripped using the first data type. In aggregate mode the
                                    // element refers to an alias, and appendSelectColumn gives
                                    // group-by columns an alias equal to the attribute name, so
                                    // the two match.
                                    for (int index2 = 0; index2 < values.length; index2++)
                                    {
                                        if (isAggregate)
                                        {
                                            String orderClause = "    <order alias=\"{0}\" descending=\"{1}\"/>\r\n";

                                            orderBy += StringUtil.format(orderClause, new String[] { stripTypeSuffix(
                                                values[index2], dataTypes[0]),
                                                order.direction == SortDirection.Desc ? "true" : "false" });
                                        }
                                        else
                                        {
                                            String orderByClause = "    <order attribute=\"{0}\" descending=\"{1}\"/>\r\n";

                                            orderBy += StringUtil.format(orderByClause, new String[] { stripTypeSuffix(
                                                values[index2], dataTypes[0]),
                                                order.direction == SortDirection.Desc ? "true" : "false" });
                                        }
                                    }

                                    break;
                                }
                            }
                        }
                    }
                }

                // The three fragments are joined without any enclosing entity or fetch element.
                fetchXml = selectXmlBuilder.toString() + orderBy + condition;

                return fetchXml;
            }
            else if (key.equalsIgnoreCase("JOIN_QUERY"))
            {
                // Serves as a flag: it is set to 1 when the first aggregate column is found, which
                // switches every joined attribute to aggregate or group-by form.
                int countFunctionNumber = 0;
                String fetchXml = "";
                String selectXml = "";
                String condition = "";
                String orderBy = "";

                //<fetch>
                //  <entity>--->Primary table
                //      <attribute/>
                //      <attribute/>
                //      <filter></filter>
                //      <link-entity>--->Join table
                //          <attribute/>
                //          <attribute/>
                //          <filter></filter>--->Filter on join table
                //      </link-entity>
                //  </entity>
                //</fetch>

                //Check to see if the statement contains aggregate functions.
                if (context.query.getBody().columns != null)
                {
                    for (QueryColumn column : (context.query.getBody().columns))
                    {
                        if (column instanceof QueryFunction)
                        {
                            if (context.properties.aggregateFunctions.isAggregate((QueryFunction) column))
                            {
                                countFunctionNumber = 1;
                                break;
                            }
                        }
                    }
                }

                if (context.query.statement != null && context.query.statement.joins != null)
                {
                    // Each join condition must be a ComparisonExpression relating a column of the
                    // joined table to a column of the primary table, in either order. Both
                    // operands are alias-resolved and lowercased first, and the column names
                    // without their table prefix are checked against the metadata of each side.
                    for (JoinEntry join : context.query.statement.joins)
                    {
                        ComparisonExpression comparison = (ComparisonExpression) join.joinCondition;
                        String leftOperand = resolveAliasPath(comparison.leftOperand.value).toLowerCase();
                        String rightOperand = resolveAliasPath(comparison.rightOperand.value).toLowerCase();
                        String primaryTableName = context.query.statement.tableName.toLowerCase();
                        String joinTableName = join.tableAlias.toLowerCase();

                        String sourceColumn;
                        String targetColumn;

                        //Check for consistency between the join condition and the entity names for source and target.
                        if (leftOperand.startsWith(joinTableName + ".")
                            && rightOperand.startsWith(primaryTableName + "."))
                        {
                            sourceColumn = leftOperand.replace(joinTableName + ".", "");
                            targetColumn = rightOperand.replace(primaryTableName + ".", "");
                        }
                        else if (rightOperand.startsWith(joinTableName + ".")
                            && leftOperand.startsWith(primaryTableName + "."))
                        {
                            sourceColumn = rightOperand.replace(joinTableName + ".", "");
                            targetColumn = leftOperand.replace(primaryTableName + ".", "");
                        }
                        else
                        {
                            // Operands that do not pair the two tables leave both columns empty,
                            // and the existence checks below then decide on that empty name.
                            sourceColumn = "";
                            targetColumn = "";
                        }

                        // tableAttributes is keyed by the lowercased alias or table name. The loop
                        // sets b when a ColumnName matches, and no match raises a fault naming the
                        // column and the table.
                        java.util.List<AttributeMetadata> attributeSource = context.tableAttributes.get(joinTableName);
                        boolean b = false;

                        for (AttributeMetadata attribute : (attributeSource))
                        {
                            if ((attribute.get("ColumnName") != null
                                && StringUtil.namesMatch(attribute.get("ColumnName"), sourceColumn)))
                            {
                                b = true;
                                break;
                            }
                        }

                        if (!b)
                        {
                            throw CrmFaultFactory.formatTagged("QueryItemImplException",
                                "The column {0} does not belong to the table {1}.",
                                new Object[] { sourceColumn, joinTableName });
                        }

                        // b is reset so the same search can be repeated for the primary table's
                        // target column.
                        b = false;

                        java.util.List<AttributeMetadata> attributeTarget = context.tableAttributes.get(
                            primaryTableName);

                        for (AttributeMetadata attribute : (attributeTarget))
                        {
                            if (attribute.get("ColumnName") != null
                                && StringUtil.namesMatch(attribute.get("ColumnName"), targetColumn))
                            {
                                b = true;
                                break;
                            }
                        }

                        if (!b)
                        {
                            throw CrmFaultFactory.formatTagged("QueryItemImplException",
                                "The column {0} does not belong to the table {1}.",
                                new Object[] { targetColumn, primaryTableName });
                        }
                    }
                }

                // aliasCounter numbers generated group-by aliases across all joins, because it is
                // declared outside the join loop.
                int aliasCounter = 0;
                StringBuilder builder = new StringBuilder();

                if (context.query.statement != null && context.query.statement.joins != null)
                {
                    for (JoinEntry join : context.query.statement.joins)
                    {
                        java.util.List<AttributeMetadata> attributeSource = context.tableAttributes.get(
                            join.tableAlias.toLowerCase());

                        //Select all attributes: <all-attributes />
                        if (context.query.getBody().columns.size() == 1
                            && "*".equals(context.query.getBody().columns.get(0).name))
                        {
                            // A select list of exactly one * gives each join its own
                            // all-attributes element and skips the column loop for that join.
                            selectXml += "      <all-attributes/>\r\n";

                            continue;
                        }

                        for (QueryColumn column : context.query.getBody().columns)
                        {
                            String columnName = "";
                            String attribute = "";

                            // Only aggregate functions with one argument take the argument's name.
                            // Other functions leave columnName empty, which fails the prefix test
                            // below, so they are not written for joined tables.
                            if (column instanceof QueryFunction)
                            {
                                QueryFunction tree = (QueryFunction) column;

                                if (context.properties.aggregateFunctions.isAggregate(tree))
                                {
                                    if (tree.arguments.size() != 1)
                                    {
                                        throw CrmFaultFactory.formatTagged("QueryItemImplException",
                                            "The count of the parameters must be 1.", new Object[0]);
                                    }
                                    else
                                    {
                                        columnName = resolveAliasPath(((QueryColumn) tree.arguments.get(
                                                    0)).name.toLowerCase()).toLowerCase();
                                        attribute = columnName;
                                    }
                                }
                            }
                            else
                            {
                                columnName = resolveAliasPath(column.name).toLowerCase();
                            }

                            // Only columns whose resolved path starts with this join's alias and a
                            // dot belong to it; e.g. with join alias contact, contact.fullname is
                            // kept and account.name is skipped.
                            if (!columnName.startsWith(join.tableAlias.toLowerCase() + "."))
                            {
                                continue;
                            }

                            //get real column name
                            attribute = StringUtil.split(columnName, ".")[1];

                            // The second dot-separated part is the column, so a qualified star
                            // such as contact.* writes all-attributes for the join.
                            if (attribute.equals("*"))
                            {
                                selectXml += "      <all-attributes/>\r\n";

                                continue;
                            }

                            // Unlike the single-table path, every matching attribute is written
                            // here, because this loop does not stop at the first match.
                            for (AttributeMetadata attributeMetadata : attributeSource)
                            {
                                if (attributeMetadata.get("ColumnName") != null
                                    && StringUtil.namesMatch(attributeMetadata.get("ColumnName"), attribute))
                                {
                                    String[] values = StringUtil.split(attributeMetadata.get(
                                                "internalcolumnname"), CrmRequestOperation.valueSeparator);
                                    String[] dataTypes = StringUtil.split(attributeMetadata.get(
                                                "datasourcedatatype"), CrmRequestOperation.valueSeparator);

                                    for (int index = 0; index < values.length; index++)
                                    {
                                        // In aggregate mode a function column becomes an aggregate
                                        // attribute aliased by buildExpressionName, with
                                        // count_distinct sent as countcolumn plus distinct="true",
                                        // and a plain column becomes a group-by attribute.
                                        if (countFunctionNumber == 1)
                                        {
                                            String selectClause = "";

                                            if (column instanceof QueryFunction)
                                            {
                                                String functionName = column.name.toLowerCase();
                                                String distinctOption = "";

                                                if (functionName.equals("count_distinct"))
                                                {
                                                    functionName = "countcolumn";
                                                    distinctOption = "distinct=\"true\"";
                                                }

                                                String alias2 = ConnectorUtils.buildExpressionName((QueryFunction) column);
                                                selectClause = "      <attribute name=\"{0}\" alias=\"{1}\" aggregate=\"{2}\" {3}/>\r\n";
                                                selectXml += StringUtil.format(selectClause, new String[] { stripTypeSuffix(
                                                            values[index], dataTypes[index]),
                                                        alias2.toLowerCase(), functionName, distinctOption });
                                            }
                                            else
                                            {
                                                selectClause =
                                                        "      <attribute name=\"{0}\" alias=\"{1}\" groupby=\"true\"/>\r\n";

                                                // A column without its own alias gets its name plus
                                                // Alias plus the running counter; e.g. the first two
                                                // unaliased columns city and state get cityAlias0
                                                // and stateAlias1.
                                                String alias =
                                                    StringUtil.isNullOrEmpty(column.alias) == true ? (column
                                                        .name + "Alias" + aliasCounter++) : column.alias;
                                                selectXml += StringUtil.format(selectClause,
                                                    new String[] { stripTypeSuffix(values[index], dataTypes[index]),
                                                        alias });
                                            }
                                        }
                                        else
                                        {
                                            // Without aggregates, each name part becomes a plain
                                            // attribute element, indented six spaces for the
                                            // link-entity level shown in the layout above.
                                            String selectClause = "      <attribute name=\"{0}\"/>\r\n";
                                            selectXml += StringUtil.format(selectClause, new String[] { stripTypeSuffix(
                                                        values[index], dataTypes[index]) });
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                //Initialize the useNamesForPickList connection parameter.
                boolean useNameForPickList = StringUtil.toBoolean(
                    context.properties.getProperty(CrmConnectionConfig.useNameForPickList), true);

                if (context.query != null && context.query.getBody() != null
                    && context.query.getBody().filter != null)
                {
                    if (context.query.statement.joins != null)
                    {
                        // For each join, the join-linking equalities are cut out of the filter,
                        // which also records them on the join entries. The remainder is written
                        // back to the query body, so later keys see the reduced filter.
                        for (JoinEntry join : context.query.statement.joins)
                        {
                            java.util.List<AttributeMetadata> attributeSource = context.tableAttributes.get(
                                join.tableAlias.toLowerCase());
                            aliasMap = context.query.getBody().aliasMap;

                            // The condition prefix for this join is the map entry for its
                            // tableAlias if there is one, else the alias itself; only comparisons
                            // qualified with that name are written.
                            String tableName = aliasMap.get(join.tableAlias);

                            if (StringUtil.isNullOrEmpty(tableName))
                            {
                                tableName = join.tableAlias;
                            }

                            FilterCondition joinFilter = context.query.getBody().filter;
                            joinFilter = extractJoinFilter(joinFilter, context.tableAttributes,
                                    context.query.getBody().joinList);
                            context.query.getBody().filter = joinFilter;

                            // Conditions are matched against the joined table's metadata, not the
                            // primary table's.
                            appendFetchCondition(context.query.getBody().filter, builder, context.parameters,
                                attributeSource, context.query.getBody().columns,
                                "    ", useNameForPickList, tableName);

                            // A filter element is added only once the builder holds some condition
                            // text.
                            if (builder.length() > 0)
                            {
                                condition += "    <filter>\r\n";
                                condition += builder.toString();
                                condition += "    </filter>\r\n";
                            }
                        }
                    }
                }

                if (context.query.statement != null && context.query.statement.orderBy != null)
                {
                    // Order items are matched per join: only items prefixed by the join's alias
                    // are used, the prefix is removed, and one order element is written per
                    // internal-name part using the first data type.
                    for (JoinEntry join : context.query.statement.joins)
                    {
                        java.util.List<OrderItem> orderby = context.query.statement.orderBy;
                        java.util.List<AttributeMetadata> attributeSource = context.tableAttributes.get(
                            join.tableAlias.toLowerCase());

                        for (OrderItem order : (orderby))
                        {
                            String orderByCondition = order.columnName.toLowerCase();

                            //Check if the column name is prefixed by an alias or table name.
                            String tableNameInStatement = join.tableAlias.toLowerCase();

                            if (context.query.statement.joins == null  //Only support sort on alias in join case.
                                || orderByCondition.startsWith(tableNameInStatement + ".")) // order by alias.column
                            {
                                if (orderByCondition.startsWith(tableNameInStatement + "."))
                                    orderByCondition = StringUtil.replace(orderByCondition,
                                        tableNameInStatement + ".", "");

                                for (AttributeMetadata attribute : attributeSource)
                                {
                                    if (attribute.get("ColumnName") != null) //Has a value.
                                    {
                                        if (StringUtil.namesMatch(attribute.get("ColumnName"), orderByCondition))
                                        //Names match.
                                        {
                                            String[] values = StringUtil.split(attribute.get(
                                                        "internalcolumnname"), CrmRequestOperation.valueSeparator);
                                            String[] dataTypes = StringUtil.split(attribute.get(
                                                        "datasourcedatatype"), CrmRequestOperation.valueSeparator);

                                            for (int index = 0; index < values.length; index++)
                                            {
                                                String orderByClause = "    <order attribute=\"{0}\" descending=\"{1}\"/>\r\n";

                                                orderBy += StringUtil.format(orderByClause,
                                                        new String[] { stripTypeSuffix(values[index], dataTypes[0]),
                                                            (order.direction == SortDirection.Desc) ? "true" : "false" });
                                            }

                                            break; //Skip to next order by item.
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Here the filter precedes the order elements, the reverse of the order used in
                // the FetchXML branch.
                fetchXml = selectXml + condition + orderBy;


                return fetchXml;
            }
            else if (key.equalsIgnoreCase(CrmFetchXmlTranslator.joinTypeKeyword))
            {
                // Only one joined table is supported: more than one join raises a fault, one join
                // returns the join type of the first joinList entry, and no join returns an empty
                // string.
                if (context.query.statement != null)
                {
                    if (context.query.statement.joins.size() > 1)
                        throw CrmFaultFactory.formatTagged("QueryItemImplException",
                            "The current version does not support more than two tables in a JOIN.", new Object[0]);

                    if (context.query.statement.joins.size() == 1)
                        return context.query.getBody().joinList.get(0).joinType;
                    else
                        return "";
                }
                else
                {
                    return "";
                }
            }
            else if (key.equalsIgnoreCase(CrmFetchXmlTranslator.joinCriteriaLeftKeyword))
            {
                // Returns the left column of the first join's condition as resolved by
                // resolveJoinColumn. When no condition is recorded yet, extractJoinFilter runs
                // only for its side effect of linking join equalities to the join entries; its
                // reduced filter is discarded and the body filter stays as it was. With no link
                // found, the result is empty.
                String leftCondition = "";
                JoinEntry joinEntry = context.query.getBody().joinList.get(0);
                aliasMap = context.query.getBody().aliasMap;
                ComparisonExpression ce;

                if (joinEntry.joinCondition == null)
                {
                    extractJoinFilter(context.query.getBody().filter, context.tableAttributes,
                            context.query.getBody().joinList);
                }

                if (joinEntry.joinCondition != null)
                {
                    ce = (ComparisonExpression) joinEntry.joinCondition;
                    leftCondition = resolveJoinColumn(context, ce.leftOperand.value);
                }

                return leftCondition;
            }
            else if (key.equalsIgnoreCase(CrmFetchXmlTranslator.joinCriteriaRightKeyword))
            {
                // Mirror of the left-criteria branch, resolving the condition's right operand
                // instead.
                String rightCondition = "";
                JoinEntry joinEntry = context.query.getBody().joinList.get(0);
                aliasMap = context.query.getBody().aliasMap;
                ComparisonExpression ce;

                if (joinEntry.joinCondition == null)
                {
                    extractJoinFilter(context.query.getBody().filter, context.tableAttributes,
                            context.query.getBody().joinList);
                }

                if (joinEntry.joinCondition != null)
                {
                    ce = (ComparisonExpression) joinEntry.joinCondition;
                    rightCondition = resolveJoinColumn(context, ce.rightOperand.value);
                }

                return rightCondition;
            }
            else if (key.equalsIgnoreCase(CrmFetchXmlTranslator.aggregateKeyword))
            {
                // columns, check if any column has aggregate function
                // group by, check items
                if (context.query.getBody().columns != null)
                {
                    // Any column containing an aggregate at any depth, or a non-empty GROUP BY,
                    // marks the fetch as aggregate; otherwise the empty string lets resolveValue
                    // consult the base translator.
                    for (QueryColumn column : (context.query.getBody().columns))
                    {
                        if (hasAggregate(column, context))
                            return "aggregate=\"true\"";
                    }
                }

                if (context.query.statement.groupBy != null && context.query.statement.groupBy.size() > 0)
                    return "aggregate=\"true\"";

                return "";
            }
            else
            {
                // Unknown keys produce an empty string, so resolveValue falls back to the base
                // translator.
                return "";
            }
        }
        catch (Exception e)
        {
            // Every exception from the branches, including the tagged faults raised above, is
            // rethrown as a WrappedException carrying the stack trace text.
            throw new WrappedException(StringUtil.stackTraceOf(e));
        }
    }

    /**
     * Depth-first search through function arguments; e.g. ROUND(SUM(x)) counts as aggregate
     * because its argument SUM(x) does, while a plain column never does.
     */
    private boolean hasAggregate(QueryColumn column, QueryContext2 context) throws ConnectorException
    {
        if (column instanceof QueryFunction)
        {
            QueryFunction tree = (QueryFunction) column;

            if (context.properties.aggregateFunctions.isAggregate(tree))
                return true;

            for (QueryColumn child : (tree.getArguments()))
            {
                if (hasAggregate(child, context))
                    return true;
            }
        }

        return false;
    }

    /**
     * Writes the attribute elements for one select column into builder. An aggregate is reduced to
     * its single argument, other functions are expanded argument by argument, qualified names must
     * belong to the main table, and the first matching metadata entry is written once per
     * internal-name part. The allAttributes flag tells the caller to stop after an all-attributes
     * element.
     */
    private void appendSelectColumn(QueryColumn column, QueryContext2 context, StringBuilder builder,
        java.util.List<AttributeMetadata> attributes, boolean isCrm40, boolean isAggregate, boolean[] allAttributes)
        throws ConnectorException
    {
        String columnName = resolveAliasPath(column.name).toLowerCase();
        String attribute = columnName;
        boolean isCount = false;

        if (column instanceof QueryFunction)
        {
            QueryFunction tree = (QueryFunction) column;

            if (context.properties.aggregateFunctions.isAggregate(tree))
            {
                // Aggregates take exactly one argument; an argument that is not a QueryColumn
                // makes the method return without writing anything.
                if (tree.arguments.size() != 1)
                {
                    throw CrmFaultFactory.formatTagged("QueryItemImplException",
                        "The count of the parameters must be 1.", new Object[0]);
                }
                else if (tree.arguments.get(0) instanceof QueryColumn)
                {
                    columnName = resolveAliasPath(((QueryColumn) tree.arguments.get(
                                0)).name.toLowerCase()).toLowerCase();
                    attribute = columnName;

                    String function = tree.name.toLowerCase();

                    // isCount lets COUNT(*) fall through to the key-column lookup below instead of
                    // writing all-attributes.
                    if (function.equals("count"))
                        isCount = true;

                    if (function.equals("count_distinct") && attribute.equals("*"))
                    {
                        throw CrmFaultFactory.formatTagged("QueryItemImplException",
                            "* is invalid for the COUNT_DISTINCT function.", new Object[0]);
                    }

                    // The 4.0 rules accept only count and count_distinct.
                    if (isCrm40)
                    {
                        if (!function.equals("count") && !function.equals("count_distinct"))
                        {
                            throw CrmFaultFactory.formatTagged("QueryItemImplException",
                                "The aggregate function {0} used in the query is not supported by CRM 4.0.",
                                new Object[] { function });
                        }
                    }
                }
                else
                {
                    return;
                }
            }
            else
            {
                // Each argument of a non-aggregate function is written as a column of its own;
                // afterwards the function's own resolved name still goes through the matching
                // below.
                for (QueryColumn child : (tree.getArguments()))
                {
                    appendSelectColumn(child, context, builder, attributes, isCrm40, isAggregate, allAttributes);
                }
            }
        }

        if (columnName.contains("."))
        {
            // resolveAliasPath has already replaced a known alias prefix with its table name, so
            // comparing with the statement's table name accepts both account.name and a.name when
            // a is account's alias; columns of other tables are not written.
            if (!columnName.startsWith(context.query.statement.tableName.toLowerCase() + "."))
            {
                // original: table alias
                return;
            }
            else
            {
                // unpack attribute
                attribute = StringUtil.split(columnName, ".")[1];
            }
        }

        // A bare * outside COUNT selects everything. COUNT(*) counts the primary key instead, so
        // the loop below takes the first attribute flagged ISKEY.
        if (attribute.equals("*") && !isCount)
        {
            builder.append("    <all-attributes/>\r\n");
            allAttributes[0] = true;

            return;
        }
        else
        {
            for (AttributeMetadata attributeMetadata : attributes)
            {
                String[] values = null;
                String[] dataTypes = null;

                if (attribute.equals("*") && StringUtil.toBoolean(attributeMetadata.get("ISKEY"), false) && isCount) //Only use primary key in count.
                {
                    values = StringUtil.split(attributeMetadata.get("internalcolumnname"),
                            CrmRequestOperation.valueSeparator);
                    dataTypes = StringUtil.split(attributeMetadata.get("datasourcedatatype"),
                            CrmRequestOperation.valueSeparator);
                }
                else if (attributeMetadata.get("ColumnName") != null && StringUtil.namesMatch(
                            attributeMetadata.get("ColumnName"), attribute))
                {
                    values = StringUtil.split(attributeMetadata.get("internalcolumnname"),
                            CrmRequestOperation.valueSeparator);
                    dataTypes = StringUtil.split(attributeMetadata.get("datasourcedatatype"),
                            CrmRequestOperation.valueSeparator);
                }

                // Only the first attribute that yields names is written before the method returns;
                // e.g. COUNT(*) on a table whose key is accountid writes one attribute named
                // accountid, aliased by buildExpressionName, with aggregate count.
                if (values != null && dataTypes != null)
                {
                    for (int index = 0; index < values.length; index++)
                    {
                        if (column instanceof QueryFunction)
                        {
                            String function = column.name.toLowerCase();
                            String distinctSetting = "";

                            if (function.equals("count_distinct"))
                            {
                                function = "countcolumn";
                                distinctSetting = "distinct=\"true\"";
                            }

                            String alias = ConnectorUtils.buildExpressionName((QueryFunction) column);
                            String selectClause = "    <attribute name=\"{0}\" alias=\"{1}\" aggregate=\"{2}\" {3}/>\r\n";
                            builder.append(StringUtil.format(selectClause,
                                    new String[] { stripTypeSuffix(values[index], dataTypes[index]), alias.toLowerCase(),
                                        function, distinctSetting }));
                        }
                        else if (isAggregate)
                        {
                            // Group-by columns use the attribute name as their alias, which is the
                            // alias the FetchXML order branch refers to in aggregate mode.
                            String selectClause = "    <attribute name=\"{0}\" alias=\"{0}\" groupby=\"true\"/>\r\n";
                            builder.append(StringUtil.format(selectClause,
                                    new String[] { stripTypeSuffix(values[index], dataTypes[index]) }));
                        }
                        else
                        {
                            String selectClause = "    <attribute name=\"{0}\" />\r\n";
                            builder.append(StringUtil.format(selectClause,
                                    new String[] { stripTypeSuffix(values[index], dataTypes[index]) }));
                        }
                    }

                    return;
                }
            }
        }
    }

    /**
     * Turns a join operand into entity.column form: the alias is resolved, a trailing _id is
     * removed, and an entity.id reference becomes the entity's key column. E.g. c.id, with contact
     * mapped to alias c, becomes contact.id and then contact.contactid, taken from the first IsKey
     * attribute's InternalColumnName or, with no metadata or key, built from the table name plus
     * id.
     */
    private String resolveJoinColumn(QueryContext2 context, String columnPath) throws ConnectorException
    {
        String idMLVName = resolveAliasPath(columnPath.toLowerCase());

        // E.g. contact.parentcustomer_id becomes contact.parentcustomer; a path ending in .id does
        // not end in _id and is handled by the next step.
        if (idMLVName.endsWith("_id"))
        {
            idMLVName = StringUtil.replace(idMLVName, "_id", "");
        }

        //An "entity.id" reference is resolved to the entity's primary key column.
        if (idMLVName.endsWith(".id"))
        {
            String tableName = StringUtil.split(idMLVName, ".")[0];

            String pkColumnName = null;
            java.util.List<AttributeMetadata> attributeSource = context.tableAttributes == null ? null
                                                                                                : context.tableAttributes
                                                                                                .get(tableName
                                                                                                .toLowerCase());

            if (attributeSource != null)
                for (AttributeMetadata attributeMetadata : (attributeSource))
                {
                    if (StringUtil.toBoolean(attributeMetadata.get("IsKey"), false))
                    {
                        pkColumnName = attributeMetadata.get("InternalColumnName");

                        break;
                    }
                }

            if (pkColumnName != null)
            {
                idMLVName = tableName + "." + pkColumnName;
            }
            else
            {
                idMLVName = tableName + "." + tableName + "id";
            }
        }

        return idMLVName;
    }

    /**
     * Rewrites only dotted paths: the last two segments are taken as alias and column, the alias
     * becomes its table name through reverseAlias, and any earlier segments are dropped. E.g.
     * c.fullname with contact mapped to c gives contact.fullname, while an unknown alias is kept.
     * Undotted names, names starting with a dot, and every path while aliasMap is null come back
     * unchanged.
     */
    private String resolveAliasPath(String originalPath)
    {
        if (aliasMap != null)
        {
            //Given: a.[MyAccount].CreatedBy
            //We cannot assume alias contain 1 or 2 charactors.
            if (originalPath.indexOf('.') > 0) //Only resolve alias path.
            {
                String[] paths = StringUtil.split(originalPath, ".");
                String alias = paths[paths.length - 2];
                String columnName = paths[paths.length - 1];
                String entityName = reverseAlias(alias, aliasMap);
                originalPath = entityName + "." + columnName;
            }
        }

        return originalPath;
    }


    /**
     * Writes one comparison in the criteria XML format. Operators are mapped to the service's
     * names, and unrecognised ones leave the operator empty. A select-list alias on the left is
     * replaced by its column name, and the first matching attribute supplies originalname, type
     * and picklist values; unmatched columns keep their name with type string.
     */
    private void appendCrmComparison(ComparisonExpression comparisonCondition, StringBuilder builder,
        java.util.List<ParameterEntry> parameters, java.util.List<AttributeMetadata> attributes,
        java.util.List<QueryColumn> columns, boolean isCrm40, boolean useNameForPickList) throws ConnectorException
    {
        //Build comparison operator 'selector' value.
        String uppercaseOperator = comparisonCondition.operator.toUpperCase();
        String operatorString = "";

        if (uppercaseOperator.equals("="))
            operatorString = "Equal";
        else if (uppercaseOperator.equals(">="))
            operatorString = "GreaterEqual";
        else if ((uppercaseOperator.equals("<>")) || (uppercaseOperator.equals("!=")))
            operatorString = "NotEqual";
        else if (uppercaseOperator.equals("<="))
            operatorString = "LessEqual";
        else if (uppercaseOperator.equals("<"))
            operatorString = "LessThan";
        else if (uppercaseOperator.equals(">"))
            operatorString = "GreaterThan";
        else if (uppercaseOperator.equals("IS"))
            operatorString = "Null";
        else if (uppercaseOperator.equals("IS NOT"))
            operatorString = "NotNull";
        else if (uppercaseOperator.equals("CONTAINS"))
            operatorString = "Contains";
        else if (uppercaseOperator.equals("LIKE"))
            operatorString = "Like";
        else if (uppercaseOperator.equals("NOT LIKE"))
            operatorString = "NotLike";

        String columnName = comparisonCondition.leftOperand.value;

        //Inspect the filter condition to see if the use is actually referring to an alias some place in the table.
        for (QueryColumn column : columns)
        {
            // Every select column is checked, so the last one whose alias equals the left operand
            // wins.
            if (columnName.equals(column.alias))
            {
                columnName = column.name;
            }
        }

        String dataType = "string";
        String valuesString = "";

        for (AttributeMetadata attributeMetadata : attributes)
        {
            if ((attributeMetadata.get("ColumnName") != null) && (StringUtil.namesMatch(
                        attributeMetadata.get("ColumnName"), columnName)))
            {
                String attributeType = attributeMetadata.get("datasourcedatatype");

                // The name sent is the attribute's originalname, not the column name used in the
                // query.
                columnName = attributeMetadata.get("originalname");
                valuesString = attributeMetadata.get("values");

                if (attributeType != null && attributeType.length() > 0)
                {
                    dataType = attributeType.toLowerCase();
                }

                break;
            }
        }

        String name = columnName;

        String value = "";

        //Specifies a parameter
        if (comparisonCondition.rightOperand.isParameter())
            value = findParameterValue(parameters, comparisonCondition.rightOperand.value);
        else
        // Specifies a field: a = b
        {
            value = comparisonCondition.rightOperand.value;
        }

        //Check to see if this is a multi-part primary key and sniff if it qualifies.
        if (columnName.contains(CrmRequestOperation.valueSeparator))
        {
            // A combined key supports only '='. The value must hold one id-separated part per key
            // column and the type list one type per column, so a two-column key compared with a
            // one-part value is rejected. A match is written as an And operator with a Filters
            // list holding one filter per column.
            if (!operatorString.equals("Equal"))
            {
                throw CrmFaultFactory.formatTagged("QueryItemImplException",
                    "'{0}' is a combined primary key and cannot be used with any other comparison except '='.",
                    new Object[] { comparisonCondition.leftOperand.value });
            }
            else
            {
                String[] keyColumns = StringUtil.split(columnName, CrmRequestOperation.valueSeparator);
                String[] parts = StringUtil.split(value, CrmRequestOperation.idSeparator);
                String[] types = StringUtil.split(dataType, CrmRequestOperation.valueSeparator);

                if ((keyColumns.length != parts.length) || (keyColumns.length != types.length))
                {
                    throw CrmFaultFactory.formatTagged("QueryItemImplException",
                        "{0} has an invalid format in the WHERE clause.", new Object[] { columnName });
                }

                appendFilterOperator(builder, isCrm40, LogicalOperator.And);

                for (int index2 = 0; index2 < keyColumns.length; index2++)
                {
                    appendCriteriaOpen(builder, false, isCrm40);
                    appendCrmConditionXml(builder, keyColumns[index2], types[index2], parts[index2], operatorString, "",
                        isCrm40, useNameForPickList);
                    appendCriteriaClose(builder, false, isCrm40);
                }

                appendFiltersClose(builder, isCrm40);
            }
        }
        else
        {
            // A single column goes straight to the condition XML together with the picklist values
            // of its attribute.
            appendCrmConditionXml(builder, name, dataType, value, operatorString, valuesString, isCrm40,
                useNameForPickList);
        }
    }


    /**
     * Recursively writes a filter tree: the outer call opens a namespaced Criteria element and
     * each nested call a Filter or FilterExpression element. A compound writes its operator and a
     * Filters list holding the left and right sub-trees, so a = 1 AND b = 2 becomes Criteria,
     * FilterOperator And, then Filters with two filter elements each holding one condition. A node
     * of neither type writes only the empty wrapper.
     */
    private void appendCrmCondition(FilterCondition condition, StringBuilder builder,
        java.util.List<ParameterEntry> parameters, java.util.List<AttributeMetadata> attributes,
        java.util.List<QueryColumn> columns, boolean isCriteria, boolean isCrm40, boolean useNameForPickList)
        throws ConnectorException
    {
        appendCriteriaOpen(builder, isCriteria, isCrm40);

        ComparisonExpression comparisonCondition = null;
        CompoundCondition compoundCondition = null;

        if ((comparisonCondition = ((condition instanceof ComparisonExpression) ? (ComparisonExpression) condition
                                                                                : null)) != null)
        {
            appendCrmComparison(comparisonCondition, builder, parameters, attributes, columns, isCrm40,
                useNameForPickList);
        }
        else if ((compoundCondition = ((condition instanceof CompoundCondition) ? (CompoundCondition) condition
                                                                                : null)) != null)
        {
            appendFilterOperator(builder, isCrm40, compoundCondition.operator);

            appendCrmCondition(compoundCondition.left, builder, parameters, attributes, columns, false, isCrm40,
                useNameForPickList);

            appendCrmCondition(compoundCondition.right, builder, parameters, attributes, columns, false, isCrm40,
                useNameForPickList);

            appendFiltersClose(builder, isCrm40);
        }

        appendCriteriaClose(builder, isCriteria, isCrm40);
    }

    /**
     * Writes one condition for the criteria XML. The value is reformatted for datetime, has %
     * doubled for Like and NotLike (ab% becomes ab%%), passes through the picklist resolver when
     * names are used for picklists, and is XML-escaped last so the resolver sees the raw text. The
     * 4.0 form uses buildLookupAttribute and the 2011 form buildTypedAttribute, whose type and
     * namespace fill the anyType element.
     */
    private void appendCrmConditionXml(StringBuilder builder, String columnName, String dataTypeName,
        String dataValue, String operatorString, String picklistMetadataValue, Boolean isCrm40, boolean useNameForPickList)
        throws ConnectorException
    {
        String dateValue = "";

        // The switch matches the lowercase type exactly, which appendCrmComparison provides by
        // lowercasing datasourcedatatype.
        switch (dataTypeName)
        {
        case "datetime":
            dateValue = StringUtil.formatDateTime(dataValue, "", "yyyy-MM-dd'T'HH:mm:sszzz");
            dataValue = dateValue;

            break;
        }

        //Special handling for Like and NotLike.
        if ((operatorString.equals("Like") || (operatorString.equals("NotLike"))))
        {
            dataValue = dataValue.replace("%", "%%");
        }

        if (useNameForPickList)
        {
            // statuscode is refused only when names are used for picklists.
            if (dataTypeName.toLowerCase().equals("statuscode"))
            {
                throw CrmFaultFactory.formatTagged("QueryItemImplException",
                    "Specifying the StatusCode field in the WHERE clause is not supported.", new Object[0]);
            }

            dataValue =
                    CrmRequestOperation.resolvePicklistValue(columnName, dataTypeName, dataValue, picklistMetadataValue,
                        null);
        }

        //Escape the value for XML.
        if (!StringUtil.isNullOrEmpty(dataValue))
        {
            dataValue = StringUtil.escapeXml(dataValue);
        }

        //Correct the field name and condition value based on whether this is CRM 40 or CRM 2011 XML.
        if (isCrm40)
        {
            String[] attributeProperties = buildLookupAttribute(columnName, dataTypeName, dataValue);
            builder.append("<quer:Conditions>" + "        <quer:Condition>" + "          <quer:AttributeName>"
                + attributeProperties[0] + "</quer:AttributeName>" + "          <quer:Operator>" + operatorString
                + "</quer:Operator>");

            // Null and NotNull carry no Values element.
            if ((!operatorString.equals("Null")) && (!operatorString.equals("NotNull")))
            {
                builder.append("         <quer:Values>\n" + "           <quer:Value>" + attributeProperties[1]
                    + "</quer:Value>\n" + "         </quer:Values>\n");
            }

            builder.append("        </quer:Condition>\n" + "     </quer:Conditions>\n");
        }
        else
        {
            String[] attributeProperties = buildTypedAttribute(columnName, dataTypeName, dataValue);
            builder.append("<b:Conditions>\n" + "        <b:ConditionExpression>\n"
                + "            <b:AttributeName>" + attributeProperties[0] + "</b:AttributeName>\n"
                + "            <b:Operator>" + operatorString + "</b:Operator>\n");

            if ((!operatorString.equals("Null")) && (!operatorString.equals("NotNull")))
            {
                builder.append("            <b:Values>\n"
                    + "                <anyType i:type='d:" + attributeProperties[1] + "' \n"
                    + "                xmlns='http://schemas.microsoft.com/2003/10/Serialization/Arrays' \n"
                    + "                xmlns:d='" + attributeProperties[2] + "'>" + attributeProperties[3] + "</anyType>\n"
                    + "            </b:Values>\n");
            }

            builder.append("        </b:ConditionExpression>\n" + "     </b:Conditions>\n");
        }
    }

    /**
     * isCriteria selects the namespaced root element, otherwise the nested filter element; each
     * open call must be paired with appendCriteriaClose using the same flags so that the XML stays
     * balanced.
     */
    private void appendCriteriaOpen(StringBuilder builder, boolean isCriteria, boolean isCrm40)
    {
        if (isCriteria)
            builder.append((isCrm40 == true)
                ? ("<quer:Criteria xmlns:quer=\"http://schemas.microsoft.com/crm/2006/Query\">")
                : ("<b:Criteria xmlns:b=\"http://schemas.microsoft.com/xrm/2011/Contracts\">"));
        else
            builder.append((isCrm40 == true) ? ("<quer:Filter>") : ("<b:FilterExpression>"));
    }

    private void appendCriteriaClose(StringBuilder builder, boolean isCriteria, boolean isCrm40)
    {
        if (isCriteria)
            builder.append((isCrm40 == true) ? ("</quer:Criteria>") : ("</b:Criteria>"));
        else
            builder.append((isCrm40 == true) ? ("</quer:Filter>") : ("</b:FilterExpression>"));
    }

    /**
     * Writes the logical operator, or nothing for an operator other than And or Or, and always
     * opens a Filters list that appendFiltersClose must close.
     */
    private void appendFilterOperator(StringBuilder builder, boolean isCrm40, LogicalOperator operation)
    {
        if (operation.equals(LogicalOperator.And))
        {
            builder.append((isCrm40 == true) ? ("<quer:FilterOperator>And</quer:FilterOperator>")
                                             : ("<b:FilterOperator>And</b:FilterOperator>"));
        }
        else if (operation.equals(LogicalOperator.Or))
        {
            builder.append((isCrm40 == true) ? ("<quer:FilterOperator>Or</quer:FilterOperator>")
                                             : ("<b:FilterOperator>Or</b:FilterOperator>"));
        }

        builder.append((isCrm40 == true) ? ("<quer:Filters>") : ("<b:Filters>"));
    }

    private void appendFiltersClose(StringBuilder builder, boolean isCrm40)
    {
        builder.append((isCrm40 == true) ? "</quer:Filters>" : ("</b:Filters>"));
    }
    
    /**
     * Returns {attribute name, serialization type, type namespace, value} for the 2011 condition
     * XML, read in that order by appendCrmConditionXml. E.g. bigint becomes long; integer,
     * picklist, state and status become int; money becomes decimal; memo becomes string; guid and
     * uniqueidentifier become guid in the serialization namespace.
     */
    private String[] buildTypedAttribute(String columnName, String dataTypeName,
        String dataValue) throws ConnectorException
    {
        // The type as given is kept for the error message, while matching uses the lowercase form.
        String requestedType = dataTypeName;
        dataTypeName = dataTypeName.toLowerCase();

        String attributeName = columnName;
        String attributeType = dataTypeName;
        String pickListValue = dataValue;
        String xmlSerializerSchema = "";

        if (dataTypeName.equals("bigint"))
        {
            attributeType = "long";
            xmlSerializerSchema = "http://www.w3.org/2001/XMLSchema";
        }
        else if (dataTypeName.equals("boolean"))
        {
            // Boolean values are lowercased, e.g. True becomes true.
            pickListValue = pickListValue.toLowerCase();
            xmlSerializerSchema = "http://www.w3.org/2001/XMLSchema";
        }
        else if (dataTypeName.equals("calendarrules"))
        {
            xmlSerializerSchema = "";
        }
        else if (dataTypeName.equals("datetime"))
        {
            xmlSerializerSchema = "http://www.w3.org/2001/XMLSchema";
            attributeType = "dateTime";
        }
        else if (dataTypeName.equals("decimal"))
        {
            xmlSerializerSchema = "http://www.w3.org/2001/XMLSchema";
        }
        else if (dataTypeName.equals("double"))
        {
            xmlSerializerSchema = "http://www.w3.org/2001/XMLSchema";
        }
        else if (dataTypeName.equals("entityname"))
        {
            xmlSerializerSchema = "";
        }
        else if (dataTypeName.equals("integer"))
        {
            attributeType = "int";
            xmlSerializerSchema = "http://www.w3.org/2001/XMLSchema";
        }
        else if (dataTypeName.equals("lookup") || dataTypeName.equals("owner") || dataTypeName.equals("customer"))
        {
            attributeType = "guid";
            xmlSerializerSchema = "http://schemas.microsoft.com/2003/10/Serialization/";

            // Lookup-style columns must be referenced by their _id form, tested on the name as
            // given; the suffix is removed, e.g. primarycontactid_id becomes primarycontactid, and
            // any other name is rejected.
            if (attributeName.endsWith("_id"))
            {
                attributeName = attributeName.substring(0, attributeName.length() - 3);
            }
            else
            {
                throw CrmFaultFactory.formatTagged("QueryItemImplException",
                    "An Id field must be used to submit the Lookup, Customer, and Owner columns.", new Object[0]);
            }
        }
        else if (dataTypeName.equals("managedproperty"))
        {
            xmlSerializerSchema = "";
        }
        else if (dataTypeName.equals("memo"))
        {
            xmlSerializerSchema = "http://www.w3.org/2001/XMLSchema";
            attributeType = "string";
        }
        else if (dataTypeName.equals("money"))
        {
            xmlSerializerSchema = "http://www.w3.org/2001/XMLSchema";
            attributeType = "decimal";
        }
        else if (dataTypeName.equals("partylist"))
        {
            xmlSerializerSchema = "";
        }
        else if (dataTypeName.equals("picklist"))
        {
            attributeType = "int";
            xmlSerializerSchema = "http://www.w3.org/2001/XMLSchema";
        }
        else if (dataTypeName.equals("state"))
        {
            attributeType = "int";
            xmlSerializerSchema = "http://www.w3.org/2001/XMLSchema";
        }
        else if (dataTypeName.equals("status"))
        {
            attributeType = "int";
            xmlSerializerSchema = "http://www.w3.org/2001/XMLSchema";
        }
        else if (dataTypeName.equals("string"))
        {
            xmlSerializerSchema = "http://www.w3.org/2001/XMLSchema";
        }
        else if (dataTypeName.equals("guid") || dataTypeName.equals("uniqueidentifier"))
        {
            attributeType = "guid";
            xmlSerializerSchema = "http://schemas.microsoft.com/2003/10/Serialization/";
        }
        else if (dataTypeName.equals("virtual"))
        {
            xmlSerializerSchema = "";
        }

        // Types mapped to an empty namespace (calendarrules, entityname, managedproperty,
        // partylist, virtual) and every unlisted type end here with an unsupported-type fault.
        if (StringUtil.isNullOrEmpty(xmlSerializerSchema))
        {
            throw CrmFaultFactory.formatTagged("QueryItemImplException",
                "The data type {0} is not currently supported.", new Object[] { requestedType });
        }

        String[] properties = new String[] { attributeName, attributeType, xmlSerializerSchema, pickListValue };

        return properties;
    }

    /**
     * Returns {attribute name, value} for the 4.0 condition XML. Only the owner, customer and
     * lookup types are changed: their name must end in _id, tested ignoring case, and loses that
     * suffix. Other types pass unchanged, and no type is rejected here.
     */
    private String[] buildLookupAttribute(String columnName, String dataTypeName,
        String dataValue) throws ConnectorException
    {
        dataTypeName = dataTypeName.toLowerCase();

        String attributeName = columnName;
        String pickListValue = dataValue;

        if (dataTypeName.equals("owner") || dataTypeName.equals("customer") || dataTypeName.equals("lookup"))
        {
            if (attributeName.toLowerCase().endsWith("_id"))
            {
                attributeName = attributeName.substring(0, attributeName.length() - 3);
            }

            else
            {
                throw CrmFaultFactory.formatTagged("QueryItemImplException",
                    "An Id field must be used to submit the Lookup, Customer, and Owner columns.", new Object[0]);
            }
        }

        String[] properties = new String[] { attributeName, pickListValue };

        return properties;
    }

    /**
     * Returns the named parameter's value as text, or null when there is no parameter list, no
     * parameter of that name, or a null value; appendFetchCondition then treats that null like
     * NULL.
     */
    private String findParameterValue(java.util.List<ParameterEntry> parameters, String parameterName)
    {
        String value = null;

        if (parameters != null)
        {
            ParameterEntry parameter = ConnectorUtils.findByName(parameters, parameterName);

            if ((parameter != null) && (parameter.value != null))
                value = parameter.value.toString();
        }

        return value;
    }

    /**
     * Recursively writes FetchXML filter content for one table. Compounds become nested filter
     * elements, indented two more spaces per level, and comparisons become condition elements
     * through appendFetchValue. Comparisons on other tables, on names with more than one dot, or
     * on columns missing from attributes write nothing, so a compound can end up as an empty
     * filter element.
     */
    private void appendFetchCondition(FilterCondition condition, StringBuilder builder,
        java.util.List<ParameterEntry> parameters, java.util.List<AttributeMetadata> attributes,
        java.util.List<QueryColumn> columns, String spaces, boolean useNameForPickList, String tableNameOrAlias)
        throws ConnectorException
    {
        if (condition == null)
            return;

        if (condition instanceof CompoundCondition)
        {
            CompoundCondition compound = (CompoundCondition) condition;

            String filterOperator = "";

            switch (compound.operator)
            {
            case And:
                filterOperator = "and";

                break;
            case Or:
                filterOperator = "or";

                break;
            }

            // The filter wrapper is left out only when the operator is neither And nor Or and the
            // right side is a single comparison; both sides are then written at the deeper
            // indentation without a container.
            boolean containerDefined = true;

            if ((compound.right instanceof ComparisonExpression) && filterOperator.equals(""))
            {
                containerDefined = false;
            }

            if (containerDefined)
                builder.append(spaces + "<filter type=\"" + filterOperator + "\">\r\n");

            if (compound.left != null)
                appendFetchCondition(compound.left, builder, parameters, attributes, columns, spaces + "  ",
                    useNameForPickList, tableNameOrAlias);

            if (compound.right != null)
                appendFetchCondition(compound.right, builder, parameters, attributes, columns, spaces + "  ",
                    useNameForPickList, tableNameOrAlias);

            if (containerDefined)
                builder.append(spaces + "</filter>\r\n");
        }
        else
        {
            ComparisonExpression exp = (ComparisonExpression) condition;
            String ope = exp.operator.toUpperCase();

            // Unrecognised operators leave an empty operator string, which is written as is.
            String operatorString = "";

            if (ope.equals("="))
                operatorString = "eq";
            else if (ope.equals(">="))
                operatorString = "ge";
            else if ((ope.equals("<>")) || (ope.equals("!=")))
                operatorString = "ne";
            else if (ope.equals("<="))
                operatorString = "le";
            else if (ope.equals("<"))
                operatorString = "lt";
            else if (ope.equals(">"))
                operatorString = "gt";
            else if (ope.equals("LIKE"))
                operatorString = "like";
            else if (ope.equals("NOT LIKE"))
                operatorString = "not-like";
            else if (ope.equals("IN"))
                operatorString = "in";
            else if (ope.equals("NOT IN"))
                operatorString = "not-in";
            else if (ope.equals("BETWEEN"))
                operatorString = "between";
            else if (ope.equals("NOT BETWEEN"))
                operatorString = "not-between";
            else if (ope.equals("BEGINSWITH"))
                operatorString = "begins-with";
            else if (ope.equals("NOT BEGINSWITH"))
                operatorString = "not-begin-with";
            else if (ope.equals("ENDSWITH"))
                operatorString = "ends-with";
            else if (ope.equals("NOT ENDSWITH"))
                operatorString = "not-end-with";
            else if (ope.equals("IS"))
                operatorString = "null";
            else if (ope.equals("IS NOT"))
                operatorString = "not-null";

            String columnName = exp.leftOperand.value;

            // Qualified names are only used when they refer to the given table or alias.
            if (columnName.indexOf(".") != -1)
            {
                String[] nameParts = StringUtil.split(columnName, ".");

                if (nameParts.length == 2)
                {
                    if (tableNameOrAlias.equalsIgnoreCase(nameParts[0]))
                        columnName = nameParts[1];
                    else
                        return;
                }
                else
                {
                    //Ignore the specified entity reference.
                    return;
                }
            }

            String attributeType = "text";
            boolean isPicklist = false;
            String picklistMetadataValue = "";

            boolean matched = false;

            for (AttributeMetadata attribute : attributes)
            {
                if ((attribute.get("ColumnName") != null)  //Has a value.
                    && (StringUtil.namesMatch(attribute.get("ColumnName"), columnName)))
                {
                    matched = true;

                    String attributeTypeString = attribute.get("datasourcedatatype");

                    //For multi-part keys, any operator other than null, not null, equal or not equal is treated as equal.
                    if (attribute.get("internalcolumnname").contains(CrmRequestOperation.valueSeparator)
                        && !(operatorString.equals("not-null") || operatorString.equals("null")
                        || operatorString.equals("ne") || operatorString.equals("eq")))
                        operatorString = "eq";

                    // The FetchXML name is the stripped internalcolumnname; for an attribute
                    // without a data type it is stripped against an empty type, which only
                    // lowercases it.
                    columnName = stripTypeSuffix(attribute.get("internalcolumnname"),
                        attributeTypeString == null ? "" : attributeTypeString);
                    picklistMetadataValue = attribute.get("values");

                    if (attributeTypeString != null && attributeTypeString.length() > 0)
                    {
                        attributeType = attributeTypeString.toLowerCase();
                    }

                    break;
                }
            }

            if (!matched)
            {
                return;
            }

            // A combined key's internal name and its type list are split into parallel arrays with
            // one entry per key column.
            String[] keyColumns = columnName.split(CrmRequestOperation.valueSeparator); //Look for multi-part keys.
            String[] types = StringUtil.split(attributeType, CrmRequestOperation.valueSeparator);
            String[] parts = new String[keyColumns.length];

            String value = "";

            //Specifies a parameter
            if (exp.rightOperand.isParameter())
                value = findParameterValue(parameters, exp.rightOperand.value);
            else
                // Specifies a field:  a = b
                value = exp.rightOperand.value;

            // The value is XML-escaped once here, before the null test and before any splitting;
            // list values for IN are escaped separately in appendFetchValue.
            if (value != null)
            {
                value = StringUtil.escapeXml(value);
            }

            //Adjust the operator to handle a 'where column is null' condition.
            if (value == null || StringUtil.isEqualIgnoreCase("NULL", value))
            {
                if ("eq".equals(operatorString))
                {
                    operatorString = "null";
                }
                else if ("ne".equals(operatorString))
                {
                    operatorString = "not-null";
                }
            }

            //For multi-part keys, split the value only when the number of parts matches the number of columns;
            //otherwise every column gets the whole value.
            if (value != null && keyColumns.length > 0
                && StringUtil.split(value, CrmRequestOperation.idSeparator).length == keyColumns.length)
                parts = StringUtil.split(value, CrmRequestOperation.idSeparator);
            else
                for (int index = 0; index < parts.length; index++)
                    parts[index] = value;


            // One condition per key column, each stripped with its own type; a single-column
            // attribute gives exactly one condition.
            for (int index = 0; index < keyColumns.length; index++)
            {
                appendFetchValue(stripTypeSuffix(keyColumns[index], types[index]), types[index], exp, isPicklist, spaces,
                    builder, operatorString, ope, useNameForPickList, picklistMetadataValue, parameters, parts[index]);
            }
        }
    }

    /**
     * Writes one FetchXML condition element. null and not-null carry no value. in and not-in list
     * each value of a ValueListCondition right operand and write nothing for any other operand.
     * All other operators write a single value attribute after type-specific conversion.
     */
    private void appendFetchValue(String columnName, String attributeType, ComparisonExpression exp, boolean isPicklist,
        String spaces, StringBuilder builder, String operatorString, String ope, boolean useNameForPickList,
        String picklistMetadataValue, java.util.List<ParameterEntry> parameters,
        String value) throws ConnectorException
    {
        if (operatorString.equals("null") || operatorString.equals("not-null"))
        {
            builder.append(spaces + StringUtil.format(
                    "<condition attribute=\"{0}\" operator=\"{1}\"/>\r\n",
                    new String[]{columnName, operatorString}));
        }
        else if (operatorString.equals("in") || operatorString.equals("not-in"))
        {
            if (exp != null && exp.rightOperand != null && exp.rightOperand instanceof ValueListCondition)
            {
                ValueListCondition valueListCondition = (ValueListCondition) exp.rightOperand;
                builder.append(spaces + StringUtil.format(
                        "<condition attribute=\"{0}\" operator=\"{1}\">\r\n", new String[]{columnName, operatorString}));

                // Each list value is escaped on its own, since list items do not pass through the
                // escaping done in appendFetchCondition.
                for (int i = 0; i < valueListCondition.size(); i++)
                {
                    ConditionValue conditionValue = valueListCondition.get(i);
                    String listValue = conditionValue.value;

                    if (!StringUtil.isNullOrEmpty(listValue))
                    {
                        listValue = StringUtil.escapeXml(listValue);
                    }

                    builder.append(spaces + StringUtil.format("<value>{0}</value>\r\n",
                            new String[]{listValue}));
                }

                builder.append(spaces + "</condition>\r\n");
            }
        }
        else
        {
            boolean bypassConversion = false;

            // Datetime handling: convert to UTC.
            if (attributeType.toLowerCase().equals("datetime"))
            {
                String dateFormat = "yyyy-MM-dd'T'HH:mm:ss";
                DateValueParser dateParser = DateValueParser.parse(value, false, true);

                dateParser = dateParser.toUtc();
                value = dateParser.format(dateFormat) + "Z";  //'Z' is the zero hour timezone.
                bypassConversion = true;
            }
            else if (attributeType.toLowerCase().equals("picklist") && useNameForPickList)
            {
                value = CrmRequestOperation.resolvePicklistValue(columnName, attributeType, value, picklistMetadataValue,
                        null);
            }

            // A LIKE pattern with a single % only at the start, or only at the end, becomes
            // ends-with or begins-with without the %. Any other pattern, such as %tan% or t%n,
            // stays a like test with the value as given.
            if (ope.equals("LIKE"))
            {
                if (value.startsWith("%") && value.lastIndexOf("%") == 0)  // %tan
                {
                    operatorString = "ends-with";
                    value = value.replace("%", "");
                }
                else if (value.endsWith("%") && value.indexOf("%") == (value.length() - 1))  // tan%
                {
                    operatorString = "begins-with";
                    value = value.replace("%", "");
                }
                else
                {
                    operatorString = "like";
                }
            }
            // NOT LIKE
            else if (ope.equals("NOT LIKE"))
            {
                // NOT LIKE follows the same rule, using the negated operators.
                if (value.startsWith("%") && value.lastIndexOf("%") == 0)  // %tan
                {
                    operatorString = "not-end-with";
                    value = value.replace("%", "");
                }
                else if (value.endsWith("%") && value.indexOf("%") == (value.length() - 1))  // tan%
                {
                    operatorString = "not-begin-with";
                    value = value.replace("%", "");
                }
                else
                {
                    operatorString = "not-like";
                }
            }

            // Boolean values are sent as 1 or 0 according to ConnectorUtils.isTrue.
            if (attributeType.equals("boolean"))
            {
                value = ConnectorUtils.isTrue(value) ? "1" : "0";
            }

            builder.append(spaces + StringUtil.format(
                    "<condition attribute=\"{0}\" operator=\"{1}\" value=\"{2}\"/>\r\n",
                    new String[]{columnName, operatorString, value}));
        }
    }

    /**
     * Lowercases the column name and removes one suffix: _id, _name or _logicalname for owner,
     * customer and lookup, and _ids, _names or _logicalnames for partylist. E.g. OwnerId_Name with
     * type owner gives ownerid, and to_ids with type partylist gives to; any other type only
     * lowercases.
     */
    private String stripTypeSuffix(String columnName, String attributeTypeName)
    {
        columnName = columnName.toLowerCase();
        attributeTypeName = attributeTypeName.toLowerCase();

        if (attributeTypeName.equals("owner") || attributeTypeName.equals("customer")
            || attributeTypeName.equals("lookup"))
        {
            if (columnName.endsWith("_id"))
                columnName = columnName.substring(0, columnName.length() - 3);
            else if (columnName.endsWith("_name"))
                columnName = columnName.substring(0, columnName.length() - 5);
            else if (columnName.endsWith("_logicalname"))
                columnName = columnName.substring(0, columnName.length() - 12);
        }

        if (attributeTypeName.equals("partylist"))
        {
            if (columnName.endsWith("_ids"))
                columnName = columnName.substring(0, columnName.length() - 4);
            else if (columnName.endsWith("_names"))
                columnName = columnName.substring(0, columnName.length() - 6);
            else if (columnName.endsWith("_logicalnames"))
                columnName = columnName.substring(0, columnName.length() - 13);
        }

        return columnName;
    }

    /**
     * Returns the filter without the column-to-column equalities that linkJoinEntities ties to a
     * join, recording each one on its join entry. And nodes are pruned on both sides and collapse
     * when a side empties, while Or nodes are copied whole without pruning. E.g. if c.accountid =
     * a.accountid is linked, c.accountid = a.accountid AND c.name = 'x' returns c.name = 'x', and
     * a filter made only of links returns null.
     */
    private FilterCondition extractJoinFilter(FilterCondition filterExpression,
        java.util.Hashtable<String, java.util.List<AttributeMetadata>> tableAttributes, ArrayList<JoinEntry> joins)
    {
        FilterCondition remained = null;

        if (filterExpression == null)
            remained = null;
        else if (filterExpression instanceof CompoundCondition)
        {
            CompoundCondition compoundCondition = (CompoundCondition) filterExpression;

            if (compoundCondition.operator == LogicalOperator.And)
            {
                FilterCondition left = extractJoinFilter(compoundCondition.left, tableAttributes, joins);
                FilterCondition right = extractJoinFilter(compoundCondition.right, tableAttributes, joins);

                if (left == null)
                    remained = right;
                else if (right == null)
                    remained = left;
                else
                    remained = new CompoundCondition(LogicalOperator.And, left, right);
            }
            else
            {
                remained = filterExpression.copy();
            }
        }
        else
        {
            ComparisonExpression ce = (ComparisonExpression) filterExpression;
            boolean linked = linkJoinEntities(ce, tableAttributes, aliasMap, joins);

            if (linked)   //Found an column-to-column link, this should be picked out.
            {
                remained = null;
            }
            else
            {
                remained = ce.copy();
            }
        }

        return remained;
    }

    /**
     * Accepts only '=' with a non-parameter right operand. The right operand is trimmed from the
     * left until a single dot remains, e.g. dbo.account.accountid becomes account.accountid, while
     * the left operand is used as is. Both sides must be qualified, and both prefixes are turned
     * into table names by reverseAlias and must have metadata. The comparison becomes the
     * joinCondition of every join whose tableAlias exactly equals either name, and counts as
     * linked only if some join matched.
     */
    private static boolean linkJoinEntities(ComparisonExpression ce,
        java.util.Hashtable<String, java.util.List<AttributeMetadata>> tableAttributes,
        java.util.Hashtable<String, String> aliasMap, ArrayList<JoinEntry> joins)
    {
        boolean linked = false;

        if (ce.operator.toUpperCase().equals("=") && !(ce.rightOperand.isParameter()))
        {
            String rightOperand = ce.rightOperand.value; //SQL expression;
            int index1 = rightOperand.indexOf(".");
            int index2 = rightOperand.lastIndexOf(".");

            if ((index1 != -1) && (index2 != -1))
            {
                //Skip over schema if it exists, grabbing just the table name.
                while (index1 != index2)
                {
                    rightOperand = rightOperand.substring(index1 + 1);
                    index1 = rightOperand.indexOf(".");
                    index2 = rightOperand.lastIndexOf(".");
                }
            }

            String leftOperand = ce.leftOperand.value; //SQL expression.
            int left = leftOperand.indexOf(".");
            int right = rightOperand.indexOf(".");

            if (left > 0 && right > 0)
            {
                String tableTarget = leftOperand.substring(0, left);
                String tableSource = rightOperand.substring(0, right);

                String columnTarget = leftOperand.substring(left + 1);
                String columnSource = rightOperand.substring(right + 1);


                String sourceAlias = reverseAlias(tableTarget, aliasMap);
                String targetAlias = reverseAlias(tableSource, aliasMap);

                java.util.List<AttributeMetadata> attributeSource = tableAttributes.get(sourceAlias.toLowerCase());
                java.util.List<AttributeMetadata> attributeTarget = tableAttributes.get(targetAlias.toLowerCase());

                if (attributeSource != null && attributeTarget != null)
                {
                    for (JoinEntry join : joins)
                    {
                        // both sides are tested against the join's table alias
                        if (!sourceAlias.equals(join.tableAlias) && !targetAlias.equals(join.tableAlias))
                            continue;

                        join.joinCondition = ce;
                        linked = true;
                    }
                }
            }
        }

        return linked;
    }

    /**
     * Returns the first table name whose alias equals the given one ignoring case, or the input
     * itself when none does. Hashtable key order is unspecified, so if two tables share an alias
     * either of them may be returned.
     */
    private static String reverseAlias(String alias, java.util.Hashtable<String, String> aliasMap)
    {
        String tableName = alias;
        java.util.Enumeration e = aliasMap.keys();

        while (e.hasMoreElements())
        {
            String key = (String) e.nextElement();

            if (aliasMap.get(key).equalsIgnoreCase(alias))
            {
                tableName = key;

                break;
            }
        }

        return tableName;
    }
}
