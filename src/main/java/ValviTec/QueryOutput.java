package ValviTec;

/**
 * An output a QuerySink opens for a query's values.
 */
interface QueryOutput {
}
