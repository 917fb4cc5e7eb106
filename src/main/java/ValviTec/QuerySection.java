/*
 * Resolves _query values lazily: get returns a stored value when there is one, and otherwise asks
 * the translator with the shared context and stores the answer.
 */
package ValviTec;

/**
 * The _query section a statement procedure reads (QueryExecutor: limit, isJoin, JoinTable,
 * JoinType, JOIN_CRITERIA_LEFT/RIGHT, JOIN_QUERY, AGGREGATE, FetchXML, MSCRMSelect, MSCRMQuery,
 * MSCRMOrderBy): each value is computed by the query translator when it is first read, and kept.
 * Values set on the section directly win.
 */
public class QuerySection extends AttributeMetadata {
    private final BaseQueryTranslator translator;
    private final QueryContext2 context;

    public QuerySection(BaseQueryTranslator translator, QueryContext2 context) {
        this.translator = translator;
        this.context = context;
    }

    @Override
    public String get(String name) {
        // A value stored earlier, by set or by an earlier get, is returned without asking the
        // translator, so later changes to the context do not change it.
        String value = super.get(name);
        if (value == null) {
            value = translator.resolveValue(name, context);
            set(name, value);
        }
        return value;
    }
}
