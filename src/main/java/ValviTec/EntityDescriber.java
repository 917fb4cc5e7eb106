/*
 * Produces one output row per attribute of an entity. execute fetches the metadata XML by the path
 * that crm40 selects and parses it with the matching parser. If the parser reports an error,
 * execute raises a tagged error. Otherwise it copies each parsed attribute's fields into outputs
 * and pushes one row for each.
 */
package ValviTec;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Lists the attributes of the request's entity set from the entity metadata (2011 organisation
 * service or 4.0 metadata service), one row per attribute: type, schemaname, logicalname,
 * displayname, description, key, readonly, values (label TAB value lines), size and scale.
 */
class EntityDescriber implements ResponseHandler {
    private final boolean crm40;

    EntityDescriber(boolean crm40) {
        this.crm40 = crm40;
    }

    public String describe() {
        return "<rsb:info desc='Lists the attributes of an entity.'>"
            + "<input name='entityset' desc='The logical name of the entity.' required='true' />"
            + "<output name='*' desc='One row per attribute.' />" + "</rsb:info>";
    }

    public void execute(ConnectorRequest request) throws ConnectorException {
        // On 4.0 the XML comes from the metadata service call, otherwise from
        // DescribeEntityOperation, and the parser type follows the same flag.
        String xml = crm40 ? new EntityMetadataRequest().retrieve(request) : new DescribeEntityOperation().buildRequest(request);
        MetadataParser parser = crm40 ? new MetadataXmlParser() : new AttributeMetadataHandler();
        parser.parse(xml);
        if (!StringUtil.isNullOrEmpty(parser.getErrorMessage())) {
            throw CrmFaultFactory.formatTagged("DescribeEntityException", parser.getErrorMessage(), new Object[0]);
        }
        // Hashtable enumeration order is unspecified, so the rows come out in no fixed order.
        Hashtable attributes = parser.getEntities();
        Enumeration keys = attributes.keys();
        while (keys.hasMoreElements()) {
            AttributeEntry entry = (AttributeEntry) attributes.get(keys.nextElement());
            request.setOutput("type", entry.attributeType);
            request.setOutput("schemaname", entry.schemaName);
            request.setOutput("logicalname", entry.logicalName);
            request.setOutput("displayname", entry.displayName == null ? "" : entry.displayName);
            request.setOutput("description", entry.description == null ? "" : entry.description);
            // toBoolean gets false as the default for these flags.
            request.setOutput("key", String.valueOf(StringUtil.toBoolean(entry.isPrimaryId, false)));
            request.setOutput("readonly", String.valueOf(StringUtil.toBoolean(entry.isReadOnly, false)));
            request.setOutput("values", entry.optionsText == null ? "" : entry.optionsText);
            // Size and scale are empty when unknown: a maxLength of 0 gives "", while a precision
            // of 0 still gives "0".
            request.setOutput("size", entry.maxLength > 0 ? String.valueOf(entry.maxLength) : "");
            request.setOutput("scale", entry.precision >= 0 ? String.valueOf(entry.precision) : "");
            // Each row's outputs are set before the push, and the next attribute overwrites them.
            request.pushOutput();
        }
    }
}
