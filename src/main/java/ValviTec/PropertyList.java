/*
 * Reads the numbered Property children of the reader's current node, Property[1], Property[2] and
 * onward until one is absent, into a vector, then moves the reader back to that node.
 */
package ValviTec;

import java.util.Vector;

class PropertyList extends XmlNodeBase {

  private Vector properties = new Vector();
  public Vector getProperties() { return properties; }

  public PropertyList(String nodeName, XmlNodeReader nodeReader) {
    super(nodeName, nodeReader);

    String rootNode = nodeReader.getCurrentPath();

    int i = 1;
    while (nodeReader.tryMoveTo(rootNode + "/Property[" + i + "]")) {
      properties.add(new PropertyNode(getNodeName(), nodeReader));
      i++;
    }
    nodeReader.moveTo(rootNode);
  }

}
