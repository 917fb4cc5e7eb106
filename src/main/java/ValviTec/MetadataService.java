/*
 * Declares a per-name metadata store: loading by name, storing a key and value, three query
 * overloads that return a string, and reading or replacing an AttributeMetadata.
 */
package ValviTec;

import java.io.IOException;

public interface MetadataService
{
    void load(final String name) throws IOException;
    
    void store(final String name, final String key, final String value) throws ConnectorException;
    
    String query(final String name, final String[] keys, final String[] values) throws ConnectorException;
    
    String query(final String name, final AttributeMetadata metadata, final String[] columns) throws ConnectorException;
    
    String query(final String name, final String filter, final String[] columns) throws ConnectorException;
    
    AttributeMetadata getMetadata(final String name) throws ConnectorException;
    
    void setMetadata(final String name, final AttributeMetadata metadata) throws ConnectorException;
}
