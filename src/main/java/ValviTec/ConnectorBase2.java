/*
 * Public subclass of ConnectorBase that adds no members of its own.
 */
package ValviTec;

public class ConnectorBase2 extends ConnectorBase
{

}
