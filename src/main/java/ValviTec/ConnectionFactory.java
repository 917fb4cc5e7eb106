/*
 * Both overloads copy name/value pairs into a fresh ConnectionInfo, which stores names in
 * lowercase. A later duplicate name overwrites an earlier one, and nothing is opened here.
 */
package ValviTec;

/**
 * Makes the driver's internal connection from a connection string, or with the connection
 * properties a script's request runs under.
 */
public class ConnectionFactory
{
    public static ConnectionInfo create(String connectionString) {
        ConnectionInfo info = new ConnectionInfo();
        PropertyParser properties = new PropertyParser(connectionString);
        for (PropertyEntry entry = properties.next(); entry != null; entry = properties.next()) {
            info.setProperty(entry.name, entry.value);
        }
        return info;
    }

    public static ConnectionInfo create(ConnectorRequest request) {
        ConnectionInfo info = new ConnectionInfo();
        // Properties are copied as given, and setProperty stores a null value as an empty string.
        AttributeMetadata properties = request.getConnectionProperties();
        for (String name : properties.getNames()) {
            info.setProperty(name, properties.get(name));
        }
        return info;
    }
}
