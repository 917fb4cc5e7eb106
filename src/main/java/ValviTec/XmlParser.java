package ValviTec;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

public class XmlParser extends TransferComponent implements XmlEventSink {

  private XmlEngine parser;
  private XmlListener listener;
  private static final byte[] UTF8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
  
  private String errorMessage;

  private boolean requireJson = false;
  private boolean supportStreaming = false;

  /**
   * Parse events are forwarded only when the listener is an XmlListener. For any other object,
   * every callback does nothing.
   */
  public XmlParser(Object listener, Object context) {
    super(listener, context);

    if (listener instanceof XmlListener)
      this.listener = (XmlListener) listener;

    parser = new XmlEngine(this, options);

    try {
      initialize();
    } catch (TransferException ex) {}
  }

  @Override
  public void reset(boolean fullReset) {
    // Releases the engine's state before the base reset runs.
    if (parser != null)
      parser.release();

    super.reset(fullReset);
  }

  public boolean getRequireJson() {
    return requireJson;
  }

  public void setRequireJson(boolean isRequired) {
    requireJson = isRequired;
  }

  @Override
  protected String processProperty(PropertyRequest property) throws TransferException {
    if (property.isNamed("CacheContent")) {
      if (property.isQuery())
        return parser.getCacheContent() + "";

      parser.setCacheContent(property.boolValue());
    }
    else if (property.isNamed("RequireJSONContentType")) {
      if (property.isQuery())
        return getRequireJson() + "";

      setRequireJson(property.boolValue());
    }
    else if (property.isNamed("ReturnRawString")) {
      if (property.isQuery())
        return (!parser.getDecodeStrings()) + "";

      // ReturnRawString is the inverse of the engine's decode flag: true means strings are not
      // decoded.
      parser.setDecodeStrings(!property.boolValue());
    }
    else if (property.isNamed("AttachedFile")) {
      if (property.isQuery())
        return getAttachedFile();

      setAttachedFile(property.stringValue());
    }
    else if (property.isNamed("IgnoreExtraChars")) {
      if (property.isQuery())
        return parser.getIgnoreExtraChars() + "";

      parser.setIgnoreExtraChars(property.boolValue());
    }
    else if (property.isNamed("SupportStreamingInput")) {
      if (property.isQuery())
        return supportStreaming + "";

      supportStreaming = property.boolValue();
    }
    else if (property.isNamed("FireEventsOnBrackets")) {
      if (property.isQuery())
        return parser.getFireEventsOnBrackets() + "";

      parser.setFireEventsOnBrackets(property.boolValue());
    }
    else if (property.isNamed("FireCharactersByXText")) {
      if (property.isQuery())
        return parser.getFireCharactersByXText() + "";

      parser.setFireCharactersByXText(property.boolValue());
    }
    else if (property.isNamed("XPathZeroBased")) {
      if (property.isQuery())
        return parser.getXPathZeroBased() + "";

      parser.setXPathZeroBased(property.boolValue());
    }
    else return super.processProperty(property);

    return "";
  }

  public void initialize() throws TransferException {
    // A length of -1 leaves the content length unknown. errorMessage is cleared so the check in
    // flushAndParse stays off until it is set.
    setContentLength(-1L);

    errorMessage = "";

    applyDefaults(defaults);

    super.setDocumentType(4);
    setContentType("text/xml");

    parser.reset();
  }

  public void parseString(String xml) throws TransferException {
    // With streaming support on, the engine is not reset, so successive strings continue one
    // document.
    flushAndParse(xml, !supportStreaming);
  }

  public void parseFile(String path) throws TransferException {
    // Read file text and prepare input data.
    ByteStringBuilder bsb = new ByteStringBuilder();
    FileInputStream is = null;

    try {
      is = new FileInputStream(path);
      byte[] buffer = new byte[16384];
      int len = 0;

      // Reads in 16 KB chunks until read returns -1 at the end of the file.
      while ((len = is.read(buffer, 0, buffer.length)) > 0)
        bsb.append(buffer, 0, len);
    } catch (IOException ex) {
      throw new TransferException(305, "Can't read file \"" + path + "\".");
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException ex) {}
      }
    }

    byte[] bytes = bsb.toByteArray();

    // A UTF-8 byte order mark (three bytes) is skipped so it is not decoded as text in front of
    // the root element.
    if (ByteStringBuilder.startsWith(bytes, UTF8_BOM))
      flushAndParse(CharsetCodec.decodeRange(bytes, UTF8_BOM.length, bytes.length - UTF8_BOM.length, getCharset()),
                    true);
    else flushAndParse(CharsetCodec.decode(bytes, getCharset()), true);
  }

  @Override
  public void parseDocument(String xml) throws TransferException {
    parseWithType(1, xml);
  }

  @Override
  public void parseFragment(String xml) throws TransferException {
    parseWithType(2, xml);
  }

  @Override
  public void parseXmlString(String xml) throws TransferException {
    parseWithType(5, xml);
  }

  public boolean isEventFiltered(String eventName) {

    return parser.hasXPath(eventName);

  }

  private void parseWithType(int fileType, String xml) {
    setResponseHeaders(xml);

    setDocumentType(fileType);

    // Abort on unexpected content.
    if (getRequireJson()) {
      // The content type must contain lowercase "json". The check is case-sensitive.
      if (getContentType().indexOf("json") < 0) {
        String errorText = "Server returned unexpected content type \"" + getContentType() + "\".";
        throw new TransferException(10232, errorText);
      }
    }

    flushAndParse(decoder.decode(getResponseBytes()), true);
  }

  private void flushAndParse(String xml, boolean resetFlag) {
    if (resetFlag)
      parser.reset();

    parser.parse(xml);

    // errorMessage holds an XPath. If the parsed document contains it, the text at that path is
    // thrown as the error.
    if (errorMessage.length() > 0 && parser.hasXPath(errorMessage)) {
      parser.setXPath(errorMessage);
      throw new TransferException(0, parser.getErrorText());
    }
  }

  public boolean isEndOfInput() {
    return parser.isEndOfInput();
  }

  public void setStreaming(boolean value) {
    parser.setStreaming(value);
  }

  public Vector getPathStack() {
    return parser.getPathStack();
  }

  public String getCurrentTag() {
    return parser.getCurrentTag();
  }
  
  public String getCurrentValue() {
    return parser.getCurrentValue();
  }

  public String getOutputText() {
    return parser.getOutputText();
  }

  public void setPathRule(String pathRules) throws TransferException {
    parser.setXPath(pathRules);
  }

  public String getRootName() {
    return parser.getRootName();
  }

  public String getErrorText() {
    return parser.getErrorText();
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String value) {
    errorMessage = value;
  }

  @Override
  public void onError(int errno, String error) {
    if (listener != null)
      listener.onError(errno, error);
  }

  @Override
  public void onStartTag(String path, int eventType, String elementText, String xml) {
    if (listener != null)
      listener.onStartTag(path, eventType, elementText);
  }

  @Override
  public void onWarning(int errno, String reason) {
    if (listener != null)
      listener.onWarning(errno, reason);
  }

  @Override
  public void onProcessingInstruction(int eventType, String elementText) {
    if (listener != null)
      listener.onProcessingInstruction(eventType, elementText);
  }

  @Override
  public void onAttribute(String path, String attributeXml) {
    // Attribute and entity events are not forwarded while an output filter is set.
    if (listener != null && outputFilter == null)
      listener.onAttribute(path, attributeXml);
  }

  @Override
  public void onBoolean(String path, boolean[] value) {
    if (listener != null)
      listener.onBoolean(path, value);
  }

  @Override
  public void onEntity(String path, String nodeData, String fullName, 
                       String xml, String encoding, boolean isPe) {
    if (listener != null && outputFilter == null)
      listener.onEntity(path, nodeData, fullName, xml, encoding, isPe);
  }

  @Override
  public void onEndTag(String path, int eventType, String elementText) {
    if (listener != null)
      listener.onEndTag(path, eventType, elementText);
  }

  public void onBinary(byte[] nodeData) {
    if (listener != null)
      listener.onBinary(nodeData);
  }

  public void onData(String cdataXML) {
    if (listener != null)
      listener.onData(cdataXML);
  }

  public void onWhitespace(String plainText) {
    if (listener != null)
      listener.onWhitespace(plainText);
  }

  public void onCharacters(String plainText) {
    if (listener != null)
      listener.onCharacters(plainText);
  }
}
