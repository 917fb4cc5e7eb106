/*
 * Extends Properties with one aggregateFunctions object created per instance, so every set of
 * settings carries its own.
 */
package ValviTec;

import java.util.Properties;

/**
 * Connection settings a query is translated under (CRMVersion, UseNameForPickListValue, ...) and
 * the aggregate functions it knows.
 */
public class QueryProperties extends Properties {
    public final AggregateFunctions aggregateFunctions = new AggregateFunctions();
}
