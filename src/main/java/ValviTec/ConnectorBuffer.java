/*
 * Package-private subclass of ConnectorBufferBase that adds no members of its own.
 */
package ValviTec;

class ConnectorBuffer extends ConnectorBufferBase
{
 
}
