/*
 * Connector exception with an empty first argument, built from a message or from another
 * exception's message and cause.
 */
package ValviTec;

public class WrappedException extends ConnectorException
{
    public WrappedException(final String s) {
        super("", s);
    }
    
    public WrappedException(final Exception ex) {
        super("", ex.getMessage(), ex);
    }
}
