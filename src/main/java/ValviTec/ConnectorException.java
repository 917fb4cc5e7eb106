/*
 * Unchecked exception for the CRM connector that carries the component that raised it along with
 * its message and an optional cause.
 */
package ValviTec;

/**
 * Error raised by the CRM connector: the component (tag) that raised it and its message.
 */
public class ConnectorException extends RuntimeException
{
    /**
     * Set once by either constructor and returned unchanged by getComponent.
     */
    private final String component;

    public ConnectorException(String component, String message) {
        super(message);
        this.component = component;
    }

    public ConnectorException(String component, String message, Exception cause) {
        super(message, cause);
        this.component = component;
    }

    public String getComponent() {
        return component;
    }
}
