/*
 * Package-private subclass of ConnectorBase that adds no members of its own.
 */
package ValviTec;

class ConnectorBase3 extends ConnectorBase {}
