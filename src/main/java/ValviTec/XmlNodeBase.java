/*
 * Copies the reader's path when the node is made, so later moves of the reader leave this node's
 * path unchanged.
 */
package ValviTec;

/**
 * A node read through an XmlNodeReader: its name, and the path the reader stood on when it was read.
 */
class XmlNodeBase {
  private final String nodeName;
  final String path;

  XmlNodeBase(String nodeName, XmlNodeReader reader) {
    this.nodeName = nodeName;
    this.path = reader.getCurrentPath();
  }

  public String getNodeName() { return nodeName; }
}
