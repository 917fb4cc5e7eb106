/*
 * Public abstract class that adds no members to ConnectorBase.
 */
package ValviTec;

public abstract class AbstractConnector extends ConnectorBase {
}
