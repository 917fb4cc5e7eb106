/*
 * Builds a property node by passing the parent's name and the reader to XmlNodeBase.
 */
package ValviTec;

/**
 * A Property element of the node named parentName, read where the reader stands.
 */
class PropertyNode extends XmlNodeBase {
  PropertyNode(String parentName, XmlNodeReader reader) {
    super(parentName, reader);
  }
}
