/*
 * Subclasses receive a raw response through setResponseHeaders, which splits off the headers,
 * records the content type, charset and length, and stores the body as bytes in the resolved
 * charset. Settings arrive through config or applyDefaults and go to processProperty, which
 * subclasses extend. The base itself knows only Charset. getCharset ties these together: the
 * Decoder and the body encoding both follow the header charset of the last response, then the
 * Charset setting, then UTF-8. reset(false) clears one response but keeps the settings for the
 * next.
 */
package ValviTec;

import java.util.Properties;

/**
 * Base of the components that take a received document: keeps the component's settings, the
 * response headers and body with their content type and charset, and hands settings to
 * processProperty.
 */
abstract class TransferComponent {
    protected final Object listener;
    protected final Object context;
    /** Settings the base handles, by name. */
    protected Properties options = new Properties();
    /** Settings applied on initialization, one "name=value" a line. */
    protected String defaults = "";
    /** Decodes the response body in the response charset. */
    protected final Decoder decoder = new Decoder();
    /** While set, a subclass passes on fewer events. */
    protected Object outputFilter;

    /**
     * -1 means no Content-Length has been received; reset puts it back.
     */
    private long contentLength = -1;
    private int documentType;
    private String contentType = "";
    /**
     * Empty means the last response named no charset, so getCharset falls back to the setting.
     */
    private String headerCharset = "";
    private byte[] responseBytes = new byte[0];
    private String attachedFile = "";

    class Decoder {
        String decode(byte[] data) {
            // The charset is looked up on each call, so decoding follows whichever response was
            // set last.
            return CharsetCodec.decode(data, getCharset());
        }
    }

    TransferComponent(Object listener, Object context) {
        this.listener = listener;
        this.context = context;
    }

    /** Drops the response; a full reset also drops the settings. */
    public void reset(boolean fullReset) {
        contentLength = -1;
        contentType = "";
        headerCharset = "";
        responseBytes = new byte[0];
        // A partial reset keeps the Charset setting and the attached file, so the component can
        // take the next response with the same settings.
        if (fullReset) {
            options.clear();
            attachedFile = "";
        }
    }

    /** Applies "name=value", or returns the value of a bare "name". */
    public String config(String setting) {
        // For example, config("Charset=ISO-8859-1") stores the value and returns "", and a later
        // config("Charset") returns "ISO-8859-1".
        return processProperty(new ConnectionParam(setting));
    }

    /** The base knows the setting Charset, the charset of a response that names none. */
    protected String processProperty(ConnectionParam property) {
        // Any other name is rejected with code 201.
        if (!property.nameMatches("Charset"))
            throw new CrmException2(201, "Unknown setting \"" + property.getName() + "\".");
        if (property.hasNoValue())
            return options.getProperty("Charset", "");
        options.setProperty("Charset", property.getValue());
        return "";
    }

    void applyDefaults(String settings) {
        // Lines may end in LF or CRLF and blank lines are skipped. An unknown name throws and
        // stops the lines after it.
        for (String line : settings.split("\r?\n"))
            if (line.trim().length() > 0)
                processProperty(new ConnectionParam(line));
    }

    void setContentLength(long length) {
        contentLength = length;
    }

    void setDocumentType(int type) {
        documentType = type;
    }

    void setContentType(String type) {
        contentType = type;
    }

    String getContentType() {
        return contentType;
    }

    /** The charset of the response: from its Content-Type, else the Charset setting, else UTF-8. */
    String getCharset() {
        if (headerCharset.length() > 0)
            return headerCharset;
        return options.getProperty("Charset", "UTF-8");
    }

    /**
     * Takes a received response: header lines, a blank line, then the body. Text that starts with
     * a document ('<', '{' or '[') is all body. Content-Type (with its charset) and Content-Length
     * are taken from the headers.
     */
    void setResponseHeaders(String response) {
        String headers = "";
        String body = response;
        String start = response.trim();
        // The check uses the trimmed text, so whitespace before '<' still counts as body, but the
        // body keeps the untrimmed response.
        if (!(start.startsWith("<") || start.startsWith("{") || start.startsWith("["))) {
            // CRLF CRLF is tried first and LF LF second; skip is the length of the separator
            // found. For "Content-Type: text/xml\r\n\r\n<a/>", end is 22 and the body starts at
            // 26, giving "<a/>".
            int end = response.indexOf("\r\n\r\n");
            int skip = 4;
            if (end < 0) {
                end = response.indexOf("\n\n");
                skip = 2;
            }
            // With no separator the whole text is taken as headers and the body is empty.
            headers = end < 0 ? response : response.substring(0, end);
            body = end < 0 ? "" : response.substring(end + skip);
        }
        for (String line : headers.split("\r?\n")) {
            int colon = line.indexOf(':');
            // Lines without a colon, such as a status line, are ignored.
            if (colon < 0)
                continue;
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Content-Type")) {
                contentType = value;
                int cs = value.toLowerCase().indexOf("charset=");
                if (cs >= 0)
                    headerCharset = value.substring(cs + 8).split(";")[0].replace("\"", "").trim();
            } else if (name.equalsIgnoreCase("Content-Length")) {
                // A value that is not a number makes parseLong throw NumberFormatException.
                contentLength = Long.parseLong(value);
            }
        }
        // This runs after the header loop so that a charset named in Content-Type is already in
        // effect when the body is encoded.
        responseBytes = CharsetCodec.encode(body, getCharset());
    }

    byte[] getResponseBytes() {
        return responseBytes;
    }

    String getAttachedFile() {
        return attachedFile;
    }

    void setAttachedFile(String path) {
        attachedFile = path;
    }

    public abstract void parseDocument(String response);

    public abstract void parseFragment(String response);

    public abstract void parseXmlString(String response);
}
