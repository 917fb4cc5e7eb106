/*
 * Gives every parse callback an empty default, so an implementation overrides only the events it
 * needs. Unlike XmlEventSink, its start tag carries no XML text, and it adds onBinary for byte
 * data.
 */
package ValviTec;

/**
 * The callbacks an XmlParser forwards its parse events to; each does nothing unless overridden.
 */
interface XmlListener {
    default void onStartTag(String path, int eventType, String elementText) {}

    default void onEndTag(String path, int eventType, String elementText) {}

    default void onAttribute(String path, String attributeXml) {}

    default void onCharacters(String plainText) {}

    default void onWhitespace(String plainText) {}

    default void onData(String cdataXML) {}

    default void onBoolean(String path, boolean[] value) {}

    default void onBinary(byte[] nodeData) {}

    default void onProcessingInstruction(int eventType, String elementText) {}

    default void onEntity(String path, String nodeData, String fullName, String xml, String encoding, boolean isPe) {}

    default void onError(int errno, String error) {}

    default void onWarning(int errno, String reason) {}
}
