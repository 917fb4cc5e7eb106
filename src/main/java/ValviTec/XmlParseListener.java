/*
 * Declares the callbacks of a streaming parse: each element's start and end with its namespace and
 * both names, text data as bytes, and the other XML events, including namespace prefix mappings as
 * they begin and end.
 */
package ValviTec;

/**
 * Callbacks of RowReader while it parses a document: element start and end (namespace URI,
 * qualified name, local name, whether the element is empty), text as bytes, and the other XML events.
 */
public interface XmlParseListener
{
   void processStart(String namespace, String elementName, String localName, boolean isEmpty);

   void processEnd(String namespace, String elementName, String localName, boolean isEmpty);

   void appendData(byte[] data);

   void onText(String text);

   void onComment(String comment);

   void onProcessingInstruction(int kind, String data);

   void onAttributes(String name, String[] attributes);

   void onEntityReference(String name);

   void onCdata(String data);

   void onDoctype(String doctype);

   void onPrefixMapping(String prefix, String uri);

   void onNamespaceEnd(String prefix, String uri);
}
