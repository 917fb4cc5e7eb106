package ValviTec;

import java.util.List;
import java.util.Map;

/**
 * A node found in a JSON document: an object, an array or a scalar.
 */
public class JsonResult {
    final Object node;

    JsonResult(Object node) {
        this.node = node;
    }

    /**
     * Members of an object or elements of an array; 0 for a scalar.
     */
    public int size() {
        if (node instanceof Map) {
            return ((Map<?, ?>) node).size();
        }
        return node instanceof List ? ((List<?>) node).size() : 0;
    }

    /**
     * The node as JSON text; a string keeps its quotes and escapes.
     */
    public String text() {
        return JsonPathContext.write(node);
    }
}
