/*
 * Collects entities and writes them as one SOAP envelope when finish is called. writeEntity stores
 * a copy of each item, and handleError records a fault. finish builds either an operation response
 * with one Item element per entity or a SOAP fault, then writes the UTF-8 bytes to the context's
 * response stream. Nothing is sent before finish, and flush does nothing.
 */
package ValviTec;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

class SoapResponseWriter implements ODataWriter {
  static final String soapNamespace = "http://schemas.xmlsoap.org/soap/envelope/";
  private StringBuffer buffer;
  private ConnectorException fault;
  private XmlBuffer writer;
  private Vector items;
  private Hashtable headers;

  SoapResponseWriter() {
    this.items = new Vector();
    this.buffer = new StringBuffer();
    this.writer = new XmlBuffer();
    this.headers = new Hashtable();
  }

  private void appendOpenTag(String tagName) {
    buffer.append('<').append(tagName).append(" xmlns='").append("http://www.vendor.example/ns?RsbOps/v2/anonymous/").append("'>");
  }

  private void openEnvelope(FormatContext context) {
    buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    buffer.append("<soap:Envelope xmlns:soap='").append(soapNamespace).append("'>").append("<soap:Body>");
  }

  private void appendCloseTag(String tagName) {
    buffer.append("</").append(tagName).append(">");
  }

  private void closeEnvelope() {
    buffer.append("</soap:Body></soap:Envelope>");
  }

  public void writeEntity(FormatContext context, FormatItem item) throws ConnectorException {
    FormatItem itemCopy = new FormatItem(item.getName());
    itemCopy.copyFrom(item);
    items.add(itemCopy);
  }

  public void finish(FormatContext context) throws ConnectorException {
    this.openEnvelope(context);
    // A recorded fault replaces the whole body, so any items collected before the error are not
    // written.
    if (this.fault == null) {
      // The element name is the current operation name plus Response; for example, GetItems gives
      // GetItemsResponse.
      String tagName = OperationNames.getName() + "Response";
      this.appendOpenTag(tagName);
      int i = 0;
      for (; i < this.items.size(); ++i) {
        this.appendItem((FormatItem) this.items.get(i));
      }
      this.appendCloseTag(tagName);
    } else {
      this.appendFault();
    }

    this.closeEnvelope();
    this.writeResponse(context);
  }

  private void writeResponse(FormatContext context) throws ConnectorException {
    try {
      byte[] data = Utf8Encoder.toBytes(buffer.toString());
      OutputStream stream = context.responseStream;
      // Without a response stream the envelope is built but not sent.
      if (stream != null) {
        stream.write(data);
        stream.flush();
      }
    } catch (Exception e) {
      throw new ConnectorException("rsb:soap_repsonse", "Unable to write SOAP to the response.The write failed because of the following error." + CrmException2.messageOf(e));
    }
  }

  public void handleError(FormatContext context, ConnectorException fault) throws ConnectorException {
    this.fault = fault;
  }

  private void appendItem(FormatItem item) throws ConnectorException {
    buffer.append("<Item>");
    Vector attributes = item.getNames("*");
    if (attributes.size() > 0) {
      ;
    }

    for (int i = 0; i < attributes.size(); ++i) {
      buffer.append("<Attr>");
      buffer.append("<Name");
      String name = (String) attributes.get(i);
      // 58 is the colon character. A prefixed name such as dc:title declares its prefix's
      // namespace on the Name element, falling back to the RSS 2 namespace when the item has none.
      // A leading colon gets no declaration.
      int pos = name.indexOf(58);
      if (pos > 0) {
        String prefix = name.substring(0, pos);
        String namespace = item.getNamespace(prefix);
        if (namespace == null) {
          namespace = "http://backend.userland.com/rss2";
        }

        buffer.append(" xmlns:").append(prefix).append("='").append(namespace).append("'");
      }

      buffer.append(">").append(name).append("</Name>");
      // Each of an attribute's values becomes its own escaped Value element, in index order.
      for (int valueNo = 1; valueNo <= item.count(name); ++valueNo) {
        String attrValue = item.getAt(name, valueNo - 1);
        attrValue = HtmlUtil.escapeXml(attrValue);
        buffer.append("<Value>").append(attrValue).append("</Value>");
      }

      buffer.append("</Attr>");
    }

    buffer.append("</Item>");
  }

  public void flush(FormatContext context) throws ConnectorException {
  }

  private void appendFault() {
    // The fault string holds the message followed by the stack trace, escaped as XML.
    String faultString = fault.getMessage() + "\r\n" + HtmlUtil.getStackTrace(fault);
    buffer.append("<soap:Fault>").append("<faultcode>soap:Server</faultcode>").append("<faultstring>").append(HtmlUtil.escapeXml(faultString)).append("</faultstring>").append("</soap:Fault>");
  }
}
