/*
 * Public subclass of EntryBase that adds no members of its own.
 */
package ValviTec;

public class ConnectorEntry extends EntryBase {}
