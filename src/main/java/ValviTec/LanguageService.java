/*
 * Keeps the sections in a table keyed by lower-cased name, so lookups ignore case. A statement
 * sets them with setMetadata before its operations read them with getMetadata or change one value
 * with store. load only checks that a section exists, and the query methods always throw.
 */
package ValviTec;

import java.io.IOException;
import java.util.Hashtable;

/**
 * The SQL language service a statement's script offers its operations ("language.service"): the
 * named sections they read, such as _connection (the connection's properties) and _query (the
 * translated statement).
 */
public class LanguageService implements MetadataService
{
    private final Hashtable<String, AttributeMetadata> sections = new Hashtable<String, AttributeMetadata>();

    public AttributeMetadata getMetadata(String name) throws ConnectorException {
        // A null name throws NullPointerException from toLowerCase.
        AttributeMetadata section = sections.get(name.toLowerCase());
        if (section == null) {
            throw new ConnectorException("language.service", "The section " + name + " does not exist.");
        }
        return section;
    }

    public void setMetadata(String name, AttributeMetadata metadata) throws ConnectorException {
        // Replaces any section of the same name; Hashtable refuses null metadata with
        // NullPointerException.
        sections.put(name.toLowerCase(), metadata);
    }

    public void store(String name, String key, String value) throws ConnectorException {
        // Fails with the not-found error when the section was never set.
        getMetadata(name).set(key, value);
    }

    /** Sections are set by the statement that runs; there is nothing to load. */
    public void load(String name) throws IOException {
        if (!sections.containsKey(name.toLowerCase())) {
            throw new IOException("The section " + name + " does not exist.");
        }
    }

    public String query(String name, String[] keys, String[] values) throws ConnectorException {
        throw new ConnectorException("language.service", "Queries over sections are not supported.");
    }

    public String query(String name, AttributeMetadata metadata, String[] columns) throws ConnectorException {
        throw new ConnectorException("language.service", "Queries over sections are not supported.");
    }

    public String query(String name, String filter, String[] columns) throws ConnectorException {
        throw new ConnectorException("language.service", "Queries over sections are not supported.");
    }
}
