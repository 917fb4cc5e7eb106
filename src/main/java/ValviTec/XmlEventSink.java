/*
 * Declares the callbacks XmlEngine fires while walking a parsed tree: a start and an end per
 * element, attributes, text, CDATA, booleans, processing instructions and entities in document
 * order, onError before a failed parse throws, and onWarning for parser warnings.
 */
package ValviTec;

/**
 * Receives the events of an XmlEngine while a document is parsed.
 */
interface XmlEventSink {
    void onStartTag(String path, int eventType, String elementText, String xml);

    void onEndTag(String path, int eventType, String elementText);

    void onAttribute(String path, String attributeXml);

    void onCharacters(String plainText);

    void onWhitespace(String plainText);

    void onData(String cdataXML);

    void onBoolean(String path, boolean[] value);

    void onProcessingInstruction(int eventType, String elementText);

    void onEntity(String path, String nodeData, String fullName, String xml, String encoding, boolean isPe);

    void onError(int errno, String error);

    void onWarning(int errno, String reason);
}
