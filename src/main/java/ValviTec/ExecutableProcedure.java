package ValviTec;

/**
 * Receives the rows an operation outputs, one call per row, when the operation is run through
 * ExecutorContext.execute with this callback.
 */
public interface ExecutableProcedure
{
   void storeSecurityData(AttributeMetadata row) throws ConnectorException;
}
