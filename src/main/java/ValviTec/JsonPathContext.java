/*
 * setJson parses the text once into a Jackson tree, find walks that tree step by step, and
 * selectAll keeps the last result for toJsonString. setStrict must be called before setJson,
 * because the parser options are read only while parsing.
 */
package ValviTec;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

/**
 * Queries a JSON document by a path of the form /json/name/name/[index], where /json is the
 * document and [*] stands for every element of an array.
 */
class JsonPathContext {
  private boolean strict;
  private boolean relative;
  private JsonNode document;
  private JsonNode selected;

  /**
   * Both arguments are ignored.
   */
  JsonPathContext(Object owner, Object settings) {
  }

  public void setStrict(boolean strict) { this.strict = strict; }

  public void setRelative(boolean relative) { this.relative = relative; }

  /** Reads the document; a non-strict context also takes single quotes and unquoted names. */
  public void setJson(String json) throws ConnectorException {
    ObjectMapper mapper = new ObjectMapper();
    mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, !strict);
    mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, !strict);
    // Text after the first value, such as "{} x", is rejected in both modes.
    mapper.configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_TRAILING_TOKENS, true);
    try {
      document = mapper.readTree(json);
    } catch (Exception e) {
      throw new ConnectorException("JSON_EXTRACT", "Invalid JSON: " + e.getMessage(), e);
    }
  }

  /** The node at the path (several nodes, as an array, for [*]), or null when nothing matches. */
  public JsonResult find(String path) {
    // In relative mode "items/[0]" becomes "/json/items/[0]".
    if (relative && !path.startsWith("/json")) path = "/json/" + path;
    JsonNode found = document;
    // The first five characters are dropped as the /json prefix. Empty steps from leading or
    // doubled slashes are skipped below.
    String[] steps = path.substring("/json".length()).split("/");
    ArrayNode all = null;
    for (String step : steps) {
      // Once a step finds nothing, the remaining steps are skipped and null is returned.
      if (step.length() == 0 || found == null) continue;
      if (step.equals("[*]")) {
        all = JsonNodeFactory.instance.arrayNode();
        // Collects the array's elements into a new array (an object gives its values, a plain
        // value gives none), and later name steps then apply to each of them.
        for (JsonNode element : found) all.add(element);
        found = all;
      } else if (step.startsWith("[") && step.endsWith("]")) {
        // An index that is not a number throws NumberFormatException. An index out of range, or
        // one applied to something that is not an array, gives null.
        found = found.get(Integer.parseInt(step.substring(1, step.length() - 1)));
        all = null;
      } else if (all != null) {
        ArrayNode next = JsonNodeFactory.instance.arrayNode();
        // Elements that lack the name are dropped. Example: /json/items/[*]/id on
        // {"items":[{"id":1},{"x":2},{"id":3}]} gives [1,3].
        for (JsonNode element : all) if (element.get(step) != null) next.add(element.get(step));
        found = all = next;
      } else {
        found = found.get(step);
      }
    }
    return found == null ? null : new JsonResult(found);
  }

  public void selectAll(String path) {
    JsonResult result = find(path);
    selected = result == null ? null : result.node;
  }

  /** The selected nodes as JSON text. */
  public String toJsonString() {
    // Gives an empty string, not null, when nothing was selected.
    return selected == null ? "" : selected.toString();
  }

  /** The text as a JSON string: quoted, with quotes, backslashes and control characters escaped. */
  static String toJsonString(String text) {
    // Example: the text a"b becomes "a\"b".
    return "\"" + new String(JsonStringEncoder.getInstance().quoteAsString(text)) + "\"";
  }

  /** The text of a JSON string's content, its escapes read. */
  static String toStringValue(String content) {
    // Text without a backslash has no escapes and is returned as it is, null included.
    if (content == null || content.indexOf('\\') < 0) return content;
    try {
      return new ObjectMapper().readValue("\"" + content + "\"", String.class);
    } catch (Exception e) {
      return content;
    }
  }
}
