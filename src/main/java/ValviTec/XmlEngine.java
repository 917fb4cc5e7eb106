/*
 * Turns buffered text into a tree of Node and Text objects, using a StAX reader for XML or the
 * inner JsonReader for JSON, and only then walks that tree depth first to call the sink, so every
 * event of a document comes after the whole document has been read. parse is the entry point: it
 * keeps unparsed text in pending, re-reads the whole buffer on each call, and on success stores
 * the tree in root and current. find resolves a path against root, setXPath moves current, and the
 * getters for text, tag, path stack and output XML all read current. The option flags are plain
 * fields read at parse, fire or query time.
 */
package ValviTec;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Parses an XML or a JSON document (JSON when it starts with '{' or '['), fires its events to an
 * XmlEventSink in document order, and keeps the element tree for XPath navigation.
 * <p>
 * JSON maps to elements under a root named "json": an object member becomes an element named by
 * its key, and each entry of an array becomes an element named by the array's key (so
 * {"a":[1,2]} reads as /json/a[1] and /json/a[2]). XPath is a path of element names from the root,
 * each with an optional [n] index, 1-based unless XPathZeroBased is set.
 * <p>
 * In streaming mode input is gathered until it makes a whole document; otherwise a document that
 * ends early is an error.
 */
class XmlEngine {
    /** Event types of onStartTag and onEndTag. */
    static final int ELEMENT = 1;
    /**
     * Type tags stored in Node.type and passed to the sink; JSON_ARRAY is never stored on a node
     * and is used only for the bracket events that fire sends around runs of array items.
     */
    static final int JSON_OBJECT = 2;
    static final int JSON_ARRAY = 3;
    static final int JSON_VALUE = 4;

    /**
     * 301 means the input stopped before the document was complete, which streaming mode treats as
     * a wait for more text; 302 is any other syntax error; 304 is a setXPath path that matches
     * nothing.
     */
    private static final int ERR_END_OF_INPUT = 301;
    private static final int ERR_SYNTAX = 302;
    private static final int ERR_XPATH = 304;
    /**
     * Set only when the StAX implementation supports it, so that CDATA sections arrive as CDATA
     * events and can be stored as 'd' text instead of plain characters.
     */
    private static final String REPORT_CDATA = "http://java.sun.com/xml/stream/properties/report-cdata-event";

    private final XmlEventSink sink;
    /**
     * Holds all text received since the last complete document or error; each parse call appends
     * to it and re-reads it from the start.
     */
    private final StringBuilder pending = new StringBuilder();
    /**
     * root is the last cached document and current the element that setXPath last moved to; all
     * the getters below read current.
     */
    private Node root;
    private Node current;
    /**
     * Set once a document has been read and cleared only by reset.
     */
    private boolean endOfInput;
    private boolean streaming;
    private boolean cacheContent = true;
    private boolean decodeStrings = true;
    private boolean ignoreExtraChars;
    private boolean fireEventsOnBrackets;
    private boolean fireCharactersByXText;
    private boolean xpathZeroBased;

    /** An element: its name, attributes, and content of child elements and text in order. */
    private static class Node {
        final String name;
        final Node parent;
        final Map<String, String> attributes = new LinkedHashMap<>();
        /**
         * Child Nodes and Text objects mixed in document order; fire, text and write all depend on
         * that order.
         */
        final List<Object> content = new ArrayList<>();
        int type = ELEMENT;
        /**
         * Set only for JSON true and false, so fire can send an onBoolean event.
         */
        Boolean bool;
        // A value read from a JSON array.
        boolean item;

        /**
         * Attaching to the parent here means the order in which nodes are built is the order of
         * the parent's content.
         */
        Node(String name, Node parent) {
            this.name = name;
            this.parent = parent;
            if (parent != null)
                parent.content.add(this);
        }

        /**
         * Names only, no indexes, so siblings share a path: both i elements in <r><i/><i/></r>
         * give "/r/i".
         */
        String path() {
            return parent == null ? "/" + name : parent.path() + "/" + name;
        }

        /**
         * Joins the direct Text children of every kind, CDATA and processing instructions
         * included, but not the text of child elements: <r>a<i>b</i>c</r> gives "ac".
         */
        String text() {
            StringBuilder sb = new StringBuilder();
            for (Object o : content)
                if (o instanceof Text)
                    sb.append(((Text) o).text);
            return sb.toString();
        }
    }

    /** Text content; kind is 'c' for characters, 'd' for CDATA, 'p' for a processing instruction. */
    private static class Text {
        final char kind;
        final String text;

        Text(char kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }

    /** The component's settings are passed as options; the engine keeps its own flags. */
    XmlEngine(XmlEventSink sink, Properties options) {
        // The options are not read; every flag starts at its field default.
        this.sink = sink;
    }

    /** Forgets the input and the document. */
    void reset() {
        // Option flags and the streaming setting are kept.
        pending.setLength(0);
        root = null;
        current = null;
        endOfInput = false;
    }

    /** Resets and drops the buffers. */
    void release() {
        reset();
        // After the length is set to zero, trimToSize lets the buffer give up its storage.
        pending.trimToSize();
    }

    /** Adds text to the input; a whole document is parsed and its events fired. */
    void parse(String text) {
        pending.append(text);
        String input = pending.toString();
        // Blank input leaves the buffer as it is and fires nothing.
        if (input.trim().length() == 0)
            return;
        Node document;
        try {
            // The first non-blank character picks the format, so " [1]" is read as JSON and
            // anything else as XML.
            char first = input.trim().charAt(0);
            document = (first == '{' || first == '[') ? new JsonReader(input).read() : readXml(input);
        } catch (CrmException2 ex) {
            // An incomplete document in streaming mode returns quietly with pending kept, so the
            // next call re-reads the joined text; no events are fired for the partial document.
            if (streaming && ex.getErrorCode() == ERR_END_OF_INPUT)
                return;
            // Any other failure drops the buffered text, reports to the sink and rethrows the same
            // exception.
            pending.setLength(0);
            sink.onError(ex.getErrorCode(), ex.getMessage());
            throw ex;
        }
        pending.setLength(0);
        endOfInput = true;
        // Events are fired only after the whole tree is built, so a document that fails to read
        // produces no tag events.
        fire(document);
        // With caching off, root and current keep whatever they held before this document.
        if (cacheContent) {
            root = document;
            current = document;
        }
    }

    boolean isEndOfInput() {
        return endOfInput;
    }

    void setStreaming(boolean value) {
        streaming = value;
    }

    // ---- XML ------------------------------------------------------------------------------

    private Node readXml(String input) {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        // External entities are not loaded, and entity references are reported as ENTITY_REFERENCE
        // events rather than expanded by the reader.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);
        if (factory.isPropertySupported(REPORT_CDATA))
            factory.setProperty(REPORT_CDATA, true);
        // Reader warnings reach the sink with code 0.
        factory.setXMLReporter((message, type, info, location) -> sink.onWarning(0, message));
        // node is the open element (null before the root opens and after it closes); document is
        // the first element opened.
        Node node = null;
        Node document = null;
        try {
            XMLStreamReader reader = factory.createXMLStreamReader(new StringReader(input));
            while (reader.hasNext()) {
                int event = reader.next();
                switch (event) {
                case XMLStreamConstants.START_ELEMENT:
                    // The new element becomes a child of the open one and then the open element
                    // itself.
                    node = new Node(qualifiedName(reader.getPrefix(), reader.getLocalName()), node);
                    if (document == null)
                        document = node;
                    for (int i = 0; i < reader.getAttributeCount(); i++)
                        node.attributes.put(qualifiedName(reader.getAttributePrefix(i), reader.getAttributeLocalName(i)),
                                reader.getAttributeValue(i));
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    // Closing pops back to the parent; after the root closes, node is null again.
                    node = node.parent;
                    break;
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.SPACE:
                    // Text outside the root element, such as whitespace around it, is dropped.
                    if (node != null)
                        addText(node, reader.getText());
                    break;
                case XMLStreamConstants.CDATA:
                    node.content.add(new Text('d', reader.getText()));
                    break;
                case XMLStreamConstants.ENTITY_REFERENCE:
                    // The sink gets the path of the open element ("" outside the root), the
                    // reader's text and entity name, and the source form such as "&name;"; the
                    // text is then stored so it joins the characters around it.
                    sink.onEntity(node == null ? "" : node.path(), reader.getText(), reader.getLocalName(),
                            "&" + reader.getLocalName() + ";", null, false);
                    if (node != null)
                        addText(node, reader.getText());
                    break;
                case XMLStreamConstants.PROCESSING_INSTRUCTION:
                    String pi = reader.getPITarget() + (reader.getPIData() == null ? "" : " " + reader.getPIData());
                    // A processing instruction outside the root goes to the sink at once, during
                    // reading and before any tag event; inside an element it is kept as 'p' text
                    // and fired later in order.
                    if (node == null)
                        sink.onProcessingInstruction(event, pi);
                    else
                        node.content.add(new Text('p', pi));
                    break;
                default:
                }
            }
        } catch (XMLStreamException ex) {
            // An error at or past the end of the trimmed input means the text simply stopped:
            // "<r><i>" fails at offset 6 of 6, giving 301 so streaming can wait for more.
            boolean atEnd = ex.getLocation() != null && ex.getLocation().getCharacterOffset() >= input.trim().length();
            // With ignoreExtraChars, an error after the root has closed returns the finished tree,
            // so "<a/>junk" reads as <a/>.
            if (ignoreExtraChars && document != null && node == null)
                return document;
            throw new CrmException2(ex, atEnd ? ERR_END_OF_INPUT : ERR_SYNTAX, ex.getMessage());
        }
        // The reader ran out without error but no root was opened, or one is still open.
        if (document == null || node != null)
            throw new CrmException2(ERR_END_OF_INPUT, "Unexpected end of input.");
        return document;
    }

    /** Adds characters, joined to characters just before them. */
    private static void addText(Node node, String text) {
        // Consecutive character, space and entity texts merge into one 'c' entry: pieces "one ",
        // "&", " two" are stored as "one & two".
        int last = node.content.size() - 1;
        if (last >= 0 && node.content.get(last) instanceof Text && ((Text) node.content.get(last)).kind == 'c')
            text = ((Text) node.content.remove(last)).text + text;
        node.content.add(new Text('c', text));
    }

    private static String qualifiedName(String prefix, String local) {
        // A null or empty prefix gives the bare local name; prefix "x" and name "y" give "x:y".
        return prefix == null || prefix.length() == 0 ? local : prefix + ":" + local;
    }

    // ---- JSON -----------------------------------------------------------------------------

    /** Reads JSON text into the element tree. */
    private class JsonReader {
        private final String text;
        /**
         * Index of the next unread character; next peeks at it and expect, separator and the
         * readers consume.
         */
        private int pos;

        JsonReader(String text) {
            this.text = text;
        }

        Node read() {
            Node document = new Node("json", null);
            readValue(document, null);
            skipSpace();
            // Anything but whitespace after the first value is an error unless ignoreExtraChars is
            // set.
            if (pos < text.length() && !ignoreExtraChars)
                throw error("Unexpected characters after the document");
            return document;
        }

        private CrmException2 error(String message) {
            // The error kind depends on position: at or past the end gives 301, so an unfinished
            // JSON text waits in streaming mode like XML does; otherwise 302 with the offset.
            return pos >= text.length() ? new CrmException2(ERR_END_OF_INPUT, "Unexpected end of input.")
                    : new CrmException2(ERR_SYNTAX, message + " at offset " + pos + ".");
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
                pos++;
        }

        private char next() {
            skipSpace();
            if (pos >= text.length())
                throw error("");
            return text.charAt(pos);
        }

        private void expect(char c) {
            if (next() != c)
                throw error("'" + c + "' expected");
            pos++;
        }

        /** Reads a value into node; a value inside an array makes a new element named name. */
        private void readValue(Node node, String arrayName) {
            char c = next();
            // Arrays make no node of their own: each non-array item makes a new element named
            // arrayName under node, and a nested array passes the same name on, so {"a":[[1,2],3]}
            // gives /json/a[1], a[2] and a[3].
            if (arrayName != null && c != '[') {
                node = new Node(arrayName, node);
                node.item = true;
            }
            if (c == '{') {
                // Type and members go on the node passed in, which is the member element, the root
                // or the item element just made.
                node.type = JSON_OBJECT;
                pos++;
                if (next() == '}') {
                    pos++;
                    return;
                }
                do {
                    String key = readString();
                    expect(':');
                    // An array member passes the object itself as parent with the key as name, so
                    // its items become siblings named by the key; any other value gets one child
                    // named by the key.
                    if (next() == '[')
                        readValue(node, key);
                    else
                        readValue(new Node(key, node), null);
                } while (separator('}'));
            } else if (c == '[') {
                pos++;
                // A top-level array takes the name of the node it fills, so [1,2] gives
                // /json/json[1] and /json/json[2].
                String name = arrayName == null ? node.name : arrayName;
                // An empty array adds no element at all, so {"a":[]} has no a; an empty object
                // still leaves its element with no children.
                if (next() == ']') {
                    pos++;
                    return;
                }
                do {
                    readValue(node, name);
                } while (separator(']'));
            } else if (c == '"') {
                node.type = JSON_VALUE;
                node.content.add(new Text('c', readString()));
            } else {
                int start = pos;
                // A bare word ends at a bracket, comma, colon, quote, space, tab, CR or LF.
                while (pos < text.length() && "{}[],:\" \t\r\n".indexOf(text.charAt(pos)) < 0)
                    pos++;
                String word = text.substring(start, pos);
                // true and false keep their text and also set bool; null becomes empty text;
                // numbers must match the pattern, so 1.5e3 passes but +1 and .5 are rejected.
                if (word.equals("true") || word.equals("false"))
                    node.bool = Boolean.valueOf(word);
                else if (!word.equals("null") && !word.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?"))
                    throw error("Bad value \"" + word + "\"");
                node.type = JSON_VALUE;
                node.content.add(new Text('c', word.equals("null") ? "" : word));
            }
        }

        /** Reads ',' (true) or the closing bracket (false). */
        private boolean separator(char close) {
            // One character is consumed; on a mismatch pos is stepped back so the error offset
            // points at the offending character.
            char c = next();
            pos++;
            if (c == ',')
                return true;
            if (c == close)
                return false;
            pos--;
            throw error("',' or '" + close + "' expected");
        }

        private String readString() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (pos >= text.length())
                    throw error("");
                char c = text.charAt(pos++);
                if (c == '"')
                    return sb.toString();
                if (c == '\\' && decodeStrings) {
                    if (pos >= text.length())
                        throw error("");
                    char e = text.charAt(pos++);
                    switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (pos + 4 > text.length())
                            throw error("");
                        sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default: sb.append(e);
                    }
                } else {
                    // With decoding off, the backslash and the character after it are both kept as
                    // written, so an escaped quote still does not end the string.
                    sb.append(c);
                    if (c == '\\' && pos < text.length())
                        sb.append(text.charAt(pos++));
                }
            }
        }
    }

    // ---- events ---------------------------------------------------------------------------

    private void fire(Node node) {
        // Depth first: start tag, attributes, boolean, then content in order, then end tag; the
        // start-tag text is rebuilt with attribute values escaped.
        String path = node.path();
        StringBuilder start = new StringBuilder("<").append(node.name);
        for (Map.Entry<String, String> a : node.attributes.entrySet())
            start.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
        sink.onStartTag(path, node.type, node.name, start.append('>').toString());
        for (Map.Entry<String, String> a : node.attributes.entrySet())
            sink.onAttribute(path, a.getKey() + "=\"" + escape(a.getValue()) + "\"");
        if (node.bool != null)
            sink.onBoolean(path, new boolean[] { node.bool });
        String arrayName = null;
        for (Object o : node.content) {
            if (o instanceof Node) {
                Node child = (Node) o;
                // With bracket events on, a run of adjacent item siblings with one name is wrapped
                // in a single JSON_ARRAY start before its first item and end after its last;
                // arrayName remembers the name of the previous element child to detect the run's
                // start.
                boolean inArray = fireEventsOnBrackets && child.item;
                if (inArray && !child.name.equals(arrayName))
                    sink.onStartTag(path + "/" + child.name, JSON_ARRAY, child.name, "[");
                fire(child);
                arrayName = inArray ? child.name : null;
                // The run ends when the very next content entry is not an element with the same
                // name.
                if (inArray && !child.name.equals(nextName(node, child)))
                    sink.onEndTag(path + "/" + child.name, JSON_ARRAY, child.name);
            } else {
                Text t = (Text) o;
                if (t.kind == 'd')
                    sink.onData(t.text);
                else if (t.kind == 'p')
                    sink.onProcessingInstruction(XMLStreamConstants.PROCESSING_INSTRUCTION, t.text);
                else if (t.text.trim().length() == 0)
                    sink.onWhitespace(t.text);
                else if (!fireCharactersByXText)
                    sink.onCharacters(t.text);
            }
        }
        if (fireCharactersByXText && node.text().trim().length() > 0)
            sink.onCharacters(node.text());
        // The end tag carries only the node's direct text, so a parent holding only elements ends
        // with "".
        sink.onEndTag(path, node.type, node.text());
    }

    private static String nextName(Node parent, Node child) {
        int i = parent.content.indexOf(child) + 1;
        return i < parent.content.size() && parent.content.get(i) instanceof Node ? ((Node) parent.content.get(i)).name : null;
    }

    private static String escape(String s) {
        // Only &, < and double quotes are escaped.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    // ---- XPath ----------------------------------------------------------------------------

    /** The element at the path, or null. */
    private Node find(String xpath) {
        // Only absolute paths are resolved; anything else, or no cached document, gives null.
        if (root == null || xpath == null || !xpath.startsWith("/"))
            return null;
        Node node = null;
        // "/r/i[2]" splits into steps "r" and "i[2]"; a step without a closing bracket is taken as
        // a plain name.
        for (String step : xpath.substring(1).split("/")) {
            String name = step;
            int index = xpathZeroBased ? 0 : 1;
            int bracket = step.indexOf('[');
            if (bracket >= 0 && step.endsWith("]")) {
                name = step.substring(0, bracket);
                try {
                    index = Integer.parseInt(step.substring(bracket + 1, step.length() - 1).trim());
                } catch (NumberFormatException ex) {
                    return null;
                }
            }
            // wanted counts matching siblings to skip: 1-based i[2] gives 1, zero-based a[0] gives
            // 0, and a negative result never reaches zero, so nothing is found.
            int wanted = index - (xpathZeroBased ? 0 : 1);
            if (node == null) {
                // The first step must name the root and select its first occurrence.
                if (!name.equals(root.name) || wanted != 0)
                    return null;
                node = root;
                continue;
            }
            Node found = null;
            for (Object o : node.content)
                if (o instanceof Node && (name.equals("*") || ((Node) o).name.equals(name)) && wanted-- == 0) {
                    found = (Node) o;
                    break;
                }
            if (found == null)
                return null;
            node = found;
        }
        return node;
    }

    boolean hasXPath(String xpath) {
        return find(xpath) != null;
    }

    void setXPath(String xpath) {
        Node node = find(xpath);
        if (node == null)
            throw new CrmException2(ERR_XPATH, "XPath not found: " + xpath);
        current = node;
    }

    /** The text of the current element. */
    String getErrorText() {
        // The current element's direct text, or "" before any document is cached; getCurrentValue
        // returns the same.
        return current == null ? "" : current.text();
    }

    String getCurrentValue() {
        return getErrorText();
    }

    String getCurrentTag() {
        return current == null ? "" : current.name;
    }

    String getRootName() {
        return root == null ? "" : root.name;
    }

    /** The names of the elements from the root down to the current one. */
    Vector getPathStack() {
        Vector stack = new Vector();
        // Walking up the parent links and inserting at the front puts the root name first.
        for (Node n = current; n != null; n = n.parent)
            stack.add(0, n.name);
        return stack;
    }

    /** The current element written out as XML. */
    String getOutputText() {
        if (current == null)
            return "";
        StringBuilder sb = new StringBuilder();
        write(current, sb);
        return sb.toString();
    }

    /**
     * Writes the subtree back as XML: CDATA and processing instructions get their delimiters
     * again, character text has & and < escaped, and JSON elements come out as elements named by
     * their keys.
     */
    private static void write(Node node, StringBuilder sb) {
        sb.append('<').append(node.name);
        for (Map.Entry<String, String> a : node.attributes.entrySet())
            sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
        sb.append('>');
        for (Object o : node.content) {
            if (o instanceof Node)
                write((Node) o, sb);
            else if (((Text) o).kind == 'd')
                sb.append("<![CDATA[").append(((Text) o).text).append("]]>");
            else if (((Text) o).kind == 'p')
                sb.append("<?").append(((Text) o).text).append("?>");
            else
                sb.append(((Text) o).text.replace("&", "&amp;").replace("<", "&lt;"));
        }
        sb.append("</").append(node.name).append('>');
    }

    // ---- options --------------------------------------------------------------------------

    boolean getCacheContent() { return cacheContent; }

    /**
     * The flags take effect on the next parse, fire or query that reads them, without re-reading
     * the stored tree.
     */
    void setCacheContent(boolean value) { cacheContent = value; }

    boolean getDecodeStrings() { return decodeStrings; }

    void setDecodeStrings(boolean value) { decodeStrings = value; }

    boolean getIgnoreExtraChars() { return ignoreExtraChars; }

    void setIgnoreExtraChars(boolean value) { ignoreExtraChars = value; }

    boolean getFireEventsOnBrackets() { return fireEventsOnBrackets; }

    void setFireEventsOnBrackets(boolean value) { fireEventsOnBrackets = value; }

    boolean getFireCharactersByXText() { return fireCharactersByXText; }

    void setFireCharactersByXText(boolean value) { fireCharactersByXText = value; }

    boolean getXPathZeroBased() { return xpathZeroBased; }

    /**
     * find reads this on every call, so switching it changes the meaning of later paths against
     * the same cached tree.
     */
    void setXPathZeroBased(boolean value) { xpathZeroBased = value; }
}
