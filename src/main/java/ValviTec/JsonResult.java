/*
 * Holds the matched Jackson node as it is; size and text read it again on each call.
 */
package ValviTec;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * What a JSON path matched: size is the number of its members or elements (0 for a single
 * value), text its JSON text.
 */
class JsonResult {
  final JsonNode node;

  JsonResult(JsonNode node) {
    this.node = node;
  }

  public int size() { return node.size(); }

  public String text() { return node.toString(); }
}
