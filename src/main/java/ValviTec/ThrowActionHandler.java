/*
 * Turns an rsb:throw element's attributes into expressions once at construction, then raises a
 * FormatException built from those expressions every time it is visited.
 */
package ValviTec;

import java.util.Enumeration;

public class ThrowActionHandler implements Visitor {
  public ThrowActionHandler(SourceLocation source) throws FormatException {
    this.source = source;

    // Handle attributes of <rsb:throw>
    XmlAttribute attr;
    Enumeration attrEnum = this.source.attributes.elements();
    String attrName, attrValue;
    int i = 0;
    // Names are matched by prefix, so "description" or "message" both set the message; a repeated
    // kind keeps the last one, and any unknown name aborts construction.
    while (attrEnum.hasMoreElements()) {
      attr = (XmlAttribute)attrEnum.nextElement();
      attrName = attr.getName();
      attrValue = attr.getValue();
      if (attrName.equals("code")) {
        codeAttr = new Expression(attrValue, this.source);
      } else if ((attrName.startsWith("desc")) || (attrName.startsWith("mes"))) {
        messageAttr = new Expression(attrValue, this.source);
      } else if (attrName.startsWith("details")) {
        detailsAttr = new Expression(attrValue, this.source);
      } else {
        throw new FormatException("rsb:throw", "Unknown attribute " + attrName + ".", this.source);
      }
      i++;
    }
    // code is mandatory; missing message and details become empty expressions, so visit can
    // evaluate all three unconditionally.
    if (codeAttr == null) {
      throw new FormatException("rsb:throw", "Attribute code must be specified.", this.source);
    }
    if (messageAttr == null) {
      messageAttr = new Expression("", this.source);
    }
    if (detailsAttr == null) {
      detailsAttr = new Expression("", this.source);
    }
  }

  public void visit(FormatContext context) throws ConnectorException
  {
    // Marks the context and sets the source name before evaluating, then always throws, so visit
    // never returns normally.
    context.beginThrow();
    context.setSourceName(source.name);
    FormatException fe = new FormatException(codeAttr.evaluate(context), messageAttr.evaluate(context), source);
    fe.setDetails(detailsAttr.evaluate(context));
    throw fe;
  }

  private SourceLocation source;
  private Expression     codeAttr;
  private Expression     detailsAttr;
  private Expression     messageAttr;
}
