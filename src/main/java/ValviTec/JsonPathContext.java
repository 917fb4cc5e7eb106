package ValviTec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Selects nodes of a JSON document by a path such as /json/store/book/[0]/title: "/json" is the
 * document, a name steps into an object member, [n] into an array element and [*] into every
 * element. A path not starting with "/" is taken below /json.
 */
public class JsonPathContext {
    private static final Object NULL = new Object();

    private boolean strict;
    private boolean relative;
    private String json;
    private Object root;
    private List<Object> selection = new ArrayList<Object>();

    public JsonPathContext(Object parent, Object owner) {
    }

    /** In strict mode text after the document is an error; otherwise it is ignored. */
    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public void setJson(String json) {
        this.json = json;
        this.root = null;
    }

    public void setRelative(boolean relative) {
        this.relative = relative;
    }

    /** The node the path selects, an array of them when it selects several, or null for none. */
    public JsonResult find(String path) throws ConnectorException {
        List<Object> nodes = select(path);
        if (nodes.isEmpty()) {
            return null;
        }
        return new JsonResult(nodes.size() > 1 ? nodes : nodes.get(0));
    }

    public void selectAll(String path) throws ConnectorException {
        selection = select(path);
    }

    /** The selected node as JSON, or a JSON array when several are selected. */
    public String toJsonString() {
        if (selection.size() == 1) {
            return write(selection.get(0));
        }
        return write(selection);
    }

    private List<Object> select(String path) throws ConnectorException {
        if (root == null) {
            Parser parser = new Parser(json == null ? "" : json);
            root = parser.value();
            parser.skipSpace();
            if (strict && parser.position < parser.text.length()) {
                throw parser.error();
            }
        }
        if (relative && !path.startsWith("/")) {
            path = "/json/" + path;
        }
        String[] steps = path.split("/");
        List<Object> nodes = new ArrayList<Object>();
        if (steps.length < 2 || !steps[1].equals("json")) {
            return nodes;
        }
        nodes.add(root);
        for (int i = 2; i < steps.length; i++) {
            if (steps[i].length() == 0) {
                continue;
            }
            List<Object> next = new ArrayList<Object>();
            for (Object node : nodes) {
                step(node, steps[i], next);
            }
            nodes = next;
        }
        return nodes;
    }

    private static void step(Object node, String step, List<Object> next) {
        if (step.startsWith("[") && step.endsWith("]") && node instanceof List) {
            List<?> list = (List<?>) node;
            String index = step.substring(1, step.length() - 1).trim();
            if (index.equals("*")) {
                next.addAll(list);
            } else if (index.matches("-?\\d+")) {
                int i = Integer.parseInt(index);
                if (i < 0) {
                    i += list.size();
                }
                if (i >= 0 && i < list.size()) {
                    next.add(list.get(i));
                }
            }
        } else if (node instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) node;
            if (step.equals("*")) {
                next.addAll(map.values());
            } else if (map.containsKey(step)) {
                next.add(map.get(step));
            }
        }
    }

    static String write(Object node) {
        StringBuilder out = new StringBuilder();
        write(node, out);
        return out.toString();
    }

    private static void write(Object node, StringBuilder out) {
        if (node == null || node == NULL) {
            out.append("null");
        } else if (node instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                quote((String) entry.getKey(), out);
                out.append(':');
                write(entry.getValue(), out);
            }
            out.append('}');
        } else if (node instanceof List) {
            out.append('[');
            for (int i = 0; i < ((List<?>) node).size(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                write(((List<?>) node).get(i), out);
            }
            out.append(']');
        } else if (node instanceof String) {
            quote((String) node, out);
        } else {
            out.append(node);
        }
    }

    private static void quote(String text, StringBuilder out) {
        out.append('"');
        for (char c : text.toCharArray()) {
            switch (c) {
            case '"': out.append("\\\""); break;
            case '\\': out.append("\\\\"); break;
            case '\n': out.append("\\n"); break;
            case '\r': out.append("\\r"); break;
            case '\t': out.append("\\t"); break;
            default:
                if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
        }
        out.append('"');
    }

    /** Objects become LinkedHashMaps, arrays ArrayLists, strings Strings, numbers and true/false their text. */
    private static class Parser {
        final String text;
        int position;

        Parser(String text) {
            this.text = text;
        }

        ConnectorException error() {
            return new ConnectorException("JSON_EXTRACT", "Invalid JSON at position " + (position + 1) + ".");
        }

        void skipSpace() {
            while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
                position++;
            }
        }

        Object value() throws ConnectorException {
            skipSpace();
            if (position >= text.length()) {
                throw error();
            }
            char c = text.charAt(position);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                position++;
                skipSpace();
                if (peek('}')) {
                    return map;
                }
                do {
                    skipSpace();
                    if (position >= text.length() || text.charAt(position) != '"') {
                        throw error();
                    }
                    String key = string();
                    skipSpace();
                    expect(':');
                    map.put(key, value());
                    skipSpace();
                } while (peek(','));
                expect('}');
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<Object>();
                position++;
                skipSpace();
                if (peek(']')) {
                    return list;
                }
                do {
                    list.add(value());
                    skipSpace();
                } while (peek(','));
                expect(']');
                return list;
            } else if (c == '"') {
                return string();
            }
            int start = position;
            while (position < text.length() && "{}[],: \t\r\n".indexOf(text.charAt(position)) < 0) {
                position++;
            }
            String word = text.substring(start, position);
            if (word.equals("null")) {
                return NULL;
            }
            if (word.equals("true") || word.equals("false") || word.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) {
                return new StringBuilder(word);
            }
            position = start;
            throw error();
        }

        private boolean peek(char c) {
            if (position < text.length() && text.charAt(position) == c) {
                position++;
                return true;
            }
            return false;
        }

        private void expect(char c) throws ConnectorException {
            if (!peek(c)) {
                throw error();
            }
        }

        private String string() throws ConnectorException {
            StringBuilder out = new StringBuilder();
            position++;
            while (position < text.length()) {
                char c = text.charAt(position++);
                if (c == '"') {
                    return out.toString();
                }
                if (c == '\\' && position < text.length()) {
                    char e = text.charAt(position++);
                    switch (e) {
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u':
                        if (position + 4 > text.length()) {
                            throw error();
                        }
                        out.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
                        position += 4;
                        break;
                    default: out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
            throw error();
        }
    }
}
