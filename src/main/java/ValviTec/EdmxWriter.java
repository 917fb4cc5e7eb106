/*
 * Produces an OData EDMX metadata document that describes tables as entity types and actions as
 * function imports. The first writeEntity or finish call writes the XML prolog and the opening
 * Edmx, DataServices and Schema elements, and fixes the container name. Each table becomes an
 * EntityType that is sent right away, while its EntitySet line and every FunctionImport are
 * collected in entityContainerBody until finish wraps them in the EntityContainer and closes the
 * document. Output goes through xmlBuffer, which flushToStream encodes as UTF-8, writes to the
 * chosen stream and empties. Errors while writing the header go to handleError, which sets the
 * HTTP status and ends the response.
 */
package ValviTec;

import java.io.OutputStream;
import java.util.Vector;

/**
 *
 * This class writes an EDMX metadata document to the response stream.
 *
 */
public class EdmxWriter implements ODataWriter {
    // Information about MSCRM Server namespaces
    private static String edmxVersion = "1.0";
    private static String edmxNamespace = "http://schemas.microsoft.com/ado/2007/06/edmx";
    private static String dataServicesNamespace = "http://schemas.microsoft.com/ado/2007/08/dataservices";
    private static String metadataNamespace = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
    private static String edmNamespace = "http://schemas.microsoft.com/ado/2007/05/edm";

    // Indent strings
    private static String indentUnit = "  ";  // 2 spaces
    /**
     * Each indentN is N copies of the two-space unit, e.g. indent3 is six spaces.
     */
    private static String indent2 = indentUnit + indentUnit;
    private static String indent3 = indent2 + indentUnit;
    private static String indent4 = indent3 + indentUnit;
    private static String indent5 = indent4 + indentUnit;

    /**
     * HTTP status codes applied by handleError.
     */
    private static final int serverErrorCode = 500;
    private static final int badRequestCode = 400;

    /**
     * XML not yet written out; flushToStream replaces it with an empty buffer after each write.
     */
    private StringBuffer xmlBuffer = new StringBuffer();
    /**
     * Set once the header is emitted, so writeEntity and finish do not write it twice.
     */
    private boolean headerWritten = false;
    private boolean serverErrorFlag = false;
    /**
     * When set, flushToStream writes here instead of the context's response stream.
     */
    public OutputStream outputStream = null;
    private FormatItem metadataConfig = null;
    /**
     * EntitySet and FunctionImport elements collected across writeEntity calls; finish places them
     * inside the EntityContainer at the end of the document.
     */
    private String entityContainerBody = "";
    private String containerName = "";

    String pendingMessage = "";
    ConnectorException lastError;

    /**
     * Writes the document header to the buffer and sets the
     * content type of the response.
     */
    private void writeHeader(FormatContext context) {
        // Set before the work, so a header that fails is not retried on the next call.
        headerWritten = true;
        String msg = "";
        try {
            if (metadataConfig == null)
                metadataConfig = context.getMetadata();

            if (context.getItem("_httpheaders") != null) {
                FormatItem httpHeaders = context.getItem("_httpheaders");
                httpHeaders.set("Content-Type", "application/xml;charset=utf-8");
            }

            this.containerName = metadataConfig.get("odata:container");
            if (containerName == null || containerName.length() <= 0) {
                // A missing or empty odata:container falls back to a fixed name. The name also
                // forms the schema namespace, e.g. container "Sales" gives "InternalSalesSchema".
                this.containerName = "RSSBusDB";
            }

            // Write document header
            msg += "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\" ?>\r\n";

            msg += "<edmx:Edmx Version=\"" + edmxVersion + "\" xmlns:edmx=\"" + edmxNamespace + "\">\r\n";
            msg += indentUnit + "<edmx:DataServices xmlns:m=\"" + metadataNamespace + "\" m:DataServiceVersion=\"2.0\">\r\n";
            msg += indent2 + "<Schema Namespace=\"" + "Internal" + this.containerName + "Schema" +
                    "\" xmlns:d=\"" + dataServicesNamespace + "\" xmlns:m=\"" + metadataNamespace + "\" xmlns=\"" + edmNamespace + "\">\r\n";

            xmlBuffer.append(msg);

        } catch (ConnectorException ce) {
            // The error is not rethrown; the status is set and the response ended, but the caller
            // carries on.
            handleError(context, ce);
        }
    }

    /**
     * This method is called after all contents from a request
     * have been written to the stream.  It is at this point that
     * the output is tied off properly and written to the stream.
     */
    public void finish(FormatContext context) throws ConnectorException {
        // The header is still written when no entities were given, so an empty metadata document
        // is complete.
        if (!headerWritten) {
            writeHeader(context);
        }

        // Write footer
        xmlBuffer.append(indent3 + "<EntityContainer Name=\"" + this.containerName + "\" m:IsDefaultEntityContainer=\"true\">\r\n");
        // Entity sets and function imports gathered by earlier writeEntity calls.
        xmlBuffer.append(this.entityContainerBody);
        xmlBuffer.append(indent3 + "</EntityContainer>\r\n");
        xmlBuffer.append(indent2 + "</Schema>\r\n");
        xmlBuffer.append(indentUnit + "</edmx:DataServices>\r\n" +
                "</edmx:Edmx>\r\n");

        // Writes the footer together with any ComplexType text still waiting in the buffer.
        flushToStream(context);
    }

    /**
     * Method for handling error conditions.
     */
    public void handleError(FormatContext context, ConnectorException ce) {

        // An earlier error status is kept: the status is only changed while it is below 400, to
        // 500 when serverErrorFlag is set and to 400 otherwise, with the exception message as
        // reason. Any failure here, including ending the response, is ignored.
        ResponseWrapper response = ServletHelper.getCurrent();

        try {
            // Only set the status if no error status was set yet
            if (response.getResponse().getStatus() < badRequestCode) {
                if (serverErrorFlag) {
                    response.getResponse().setStatus(serverErrorCode, ce.getMessage());
                } else {
                    response.getResponse().setStatus(badRequestCode, ce.getMessage());
                }
            }

            // End the response
            response.getResponse().end();
        } catch (Exception e) {
            // ignore this
        }
    }

    /**
     * Builds one Property element from a column's name, type text, size and required flag. The
     * type is matched by lower-cased prefix: "datetime2" gives Edm.DateTime, "integer" gives
     * Edm.Int32, and anything unmatched, such as "varchar", becomes Edm.String with MaxLength set
     * to size, or "Max" when size is empty. Nullable is false only when required equals "true",
     * ignoring case.
     */
    private String buildProperty(String name, String type, String size, String required) {
        if (HtmlUtil.isNullOrEmpty(size)) {
            size = "Max";
        }

        String nullable = "true";
        if (required.toLowerCase().equals("true"))
            nullable = "false";

        String xml = "\t<Property Name=\"" + name + "\" ";

        // Lower-casing and trimming let a value such as " DateTime" match the "date" prefix.
        type = type.toLowerCase().trim();
        xml += "Type=\"";
        if (type.startsWith("date") || type.startsWith("datetime"))
            xml += "Edm.DateTime\" Nullable=\"" + nullable + "\"";
        else if (type.startsWith("int") || type.startsWith("integer")) //integer => int
            xml += "Edm.Int32\" Nullable=\"" + nullable + "\"";
        else if (type.startsWith("double")) //double
            xml += "Edm.Double\" Nullable=\"" + nullable + "\"";
        else if (type.startsWith("bool") || type.startsWith("boolean")) //bool => boolean
            xml += "Edm.Boolean\" Nullable=\"" + nullable + "\"";
        else if (type.startsWith("decimal"))
            xml += "Edm.Decimal\" Nullable=\"" + nullable + "\"";
        else {
            // By default, just treat it as a string
            xml += "Edm.String\" Nullable=\"" + nullable + "\" MaxLength=\"" + size + "\" ";
            xml += "FixedLength=\"false\" ";
        }
        xml += "/>\r\n";
        return xml;
    }

    /**
     * Does nothing for this writer.
     */
    public void flush(FormatContext context) throws ConnectorException {
    }

    /**
     * Writes an entity type or a function import for the given item.
     */
    public void writeEntity(FormatContext context, FormatItem object) throws ConnectorException {
        // Make sure the header got written before we begin
        // writing the item.
        if (!headerWritten) {
            writeHeader(context);
        }
        // Items whose odata:type is exactly "action" become function imports; everything else,
        // including a missing type, is treated as a table.
        String action = object.get("odata:type");
        if (action != null && action.equals("action")) {
            //write action
            writeFunctionImport(context, object);
        } else {
            writeEntityType(context, object);
        }

        return;
    }

    private void writeEntityType(FormatContext context, FormatItem object) throws ConnectorException {
        // Column data comes in parallel lists: index i of odata:iskey, odata:cdatatype and
        // odata:csize describes the column at index i of odata:cname, so those lists need at least
        // as many entries.
        Vector colNames = object.getValues("odata:cname", false);
        String tableName = object.get("odata:table");
        String property = "";
        String key = "";

        // Without columns nothing is written, not even the EntitySet.
        if (colNames == null)
            return;

        // The EntitySet refers to its type by the schema-qualified name, e.g.
        // "InternalSalesSchema.Orders".
        entityContainerBody += indent4 + "<EntitySet Name=\"" + tableName + "\" EntityType=\"" +
                "Internal" + this.containerName + "Schema" + "." + tableName + "\" />\r\n";

        String isKey = "";
        String dataType = "";
        String maxSize = "";
        for (int i = 0; i < colNames.size(); i++) {
            String name = (String) colNames.get(i);
            name = HtmlUtil.escapeXml(name);

            isKey = (String) object.getValues("odata:iskey", false).elementAt(i);
            dataType = (String) object.getValues("odata:cdatatype", false).elementAt(i);
            maxSize = (String) object.getValues("odata:csize", false).elementAt(i);
            // Key columns are listed under Key and are also passed as required to buildProperty,
            // so they come out with Nullable false.
            if (isKey.toLowerCase().equals("true"))
                key += indent5 + "<PropertyRef Name=\"" + name + "\" />\r\n";

            property += buildProperty(name, dataType, maxSize, isKey);
        }

        String xml = indent3 + "<EntityType Name=\"" + tableName + "\">\r\n";
        xml += indent4 + "<Key>\r\n";
        xml += key;
        xml += indent4 + "</Key>\r\n";
        xml += property;
        xml += indent3 + "</EntityType>\r\n";

        xmlBuffer.append(xml);
        // Each entity type is sent at once rather than held until finish.
        flushToStream(context);
    }

    /**
     * Adds a FunctionImport for an action to entityContainerBody. Parameters come from the
     * parallel lists odata:pname, odata:prequired and odata:pmode: "input" ones become Edm.String
     * In parameters, "output" ones are collected, and other modes are skipped. Nothing is added
     * when odata:pname is missing.
     */
    private void writeFunctionImport(FormatContext context, FormatItem object) throws ConnectorException {
        Vector pNames = object.getValues("odata:pname", false);
        String action = object.get("odata:action");

        String isRequired = "";
        String paramMode = "";

        if (pNames == null)
            return;

        Vector output = new Vector();
        StringBuilder params = new StringBuilder();

        for (int i = 0; i < pNames.size(); i++) {
            String pName = (String) pNames.get(i);
            isRequired = (String) object.getValues("odata:prequired", false).elementAt(i);
            paramMode = (String) object.getValues("odata:pmode", false).elementAt(i);
            if (paramMode.equalsIgnoreCase("input")) {
                params.append(indent5 + "<Parameter Name=\"" + pName + "\"" +
                        " Type=\"Edm.String\"" + " Mode=\"In\" ");
                if (isRequired != null && isRequired.equalsIgnoreCase("true")) {
                    params.append("Nullable=\"false\" ");
                }
                params.append("/>\r\n");
            } else if (paramMode.equalsIgnoreCase("output")) {
                output.add(pName); // output parameter
            }
        }

        this.entityContainerBody += indent4 + "<FunctionImport Name=\"" + action + "\" ";
        // With output parameters, the import returns a collection of a ComplexType named after the
        // action; e.g. action "GetTotals" gives ReturnType
        // Collection(InternalSalesSchema.GetTotalsOutput).
        if (output.size() > 0) {
            this.entityContainerBody += "ReturnType=\"Collection(" + "Internal" + this.containerName + "Schema" + "." + action + "Output" + ")\"";
            StringBuilder complexType = new StringBuilder("<ComplexType Name=\"" + action + "Output" + "\">");
            for (int i = 0; i < output.size(); i++) {
                complexType.append("<Property Name=\"" + (String) output.get(i) + "\" Type=\"Edm.String\"/>");
            }
            complexType.append("</ComplexType>");
            // The ComplexType goes to xmlBuffer, not to the container body, so it lands in the
            // Schema ahead of the EntityContainer and is sent at the next flush.
            xmlBuffer.append(complexType.toString());
        }
        this.entityContainerBody += ">\r\n";
        this.entityContainerBody += (indent5 + params.toString());
        this.entityContainerBody += indent4 + "</FunctionImport>\r\n";
    }

    /**
     * Method to flush data to the output stream. This routine takes
     * in-memory buffer, converts it into an array of byte and writes
     * it to the output stream.
     */
    private void flushToStream(FormatContext context) throws ConnectorException {
        try {
            String text = null;
            // The outputStream field wins; the context's response stream is used only when the
            // field is null.
            OutputStream target = outputStream;
            String buf = xmlBuffer.toString();
            byte[] output = Utf8Encoder.toBytes(buf);

            // If no stream was set, use the response stream
            if (target == null && context.responseStream != null) {
                target = context.responseStream;
            }

            // write the message if we have a stream
            if (target != null) {
                target.write(output);
                target.flush();
            }

            // Cleared even when no stream was found, so the unsent text is dropped.
            xmlBuffer = new StringBuffer();
        } catch (Exception e) {
            // Any failure, including encoding, is reported as a ConnectorException with code
            // "rsb:ds_response" and the cause's message.
            throw new ConnectorException("rsb:ds_response", "Unable to write an ATOM feed " +
                    "to the response stream." +
                    "The write failed because of the following error." +
                    CrmException2.messageOf(e));
        }
    }


}
