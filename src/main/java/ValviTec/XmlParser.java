/*
 * Wraps an XmlEngine as a transfer component. Text from a string, a file or a received response is
 * decoded and handed to the engine, and the engine's events come back through the XmlEventSink
 * methods, which forward them to the listener only when the constructor was given an XmlListener.
 * Named configuration properties are read or written through processProperty, which mostly
 * delegates to engine settings. When errorMessage names an XPath the engine has, a parse ends in a
 * CrmException2 carrying the engine's error text.
 */
package ValviTec;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

public class XmlParser extends TransferComponent implements XmlEventSink {

  /**
   * Created once in the constructor; parsing, resets and the getters all go through it.
   */
  private XmlEngine parser;
  /**
   * Null when the constructor's listener is not an XmlListener, and then every forwarded event is
   * dropped.
   */
  private XmlListener listener;
  /**
   * Byte-order mark that parseFile skips before decoding.
   */
  private static final byte[] UTF8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
  
  /**
   * XPath that flushAndParse checks after each parse; the empty string set by initialize turns the
   * check off.
   */
  private String errorMessage;

  /**
   * When set, parseWithType rejects responses whose content type lacks json.
   */
  private boolean requireJson = false;
  /**
   * When set, parseString does not reset the engine, so successive calls continue one parse.
   */
  private boolean supportStreaming = false;

  /**
   * The engine must exist before initialize(), which resets it; a CrmException2 thrown by
   * initialize is swallowed here.
   */
  public XmlParser(Object listener, Object context) {
    super(listener, context);

    if (listener instanceof XmlListener)
      this.listener = (XmlListener) listener;

    parser = new XmlEngine(this, options);

    try {
      initialize();
    } catch (CrmException2 ex) {}
  }

  @Override
  public void reset(boolean fullReset) {
    // The null check guards calls made before the constructor has assigned parser.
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
  protected String processProperty(ConnectionParam property) throws CrmException2 {
    if (property.nameMatches("CacheContent")) {
      if (property.hasNoValue())
        return parser.getCacheContent() + "";

      parser.setCacheContent(property.getBooleanValue());
    }
    else if (property.nameMatches("RequireJSONContentType")) {
      if (property.hasNoValue())
        return getRequireJson() + "";

      setRequireJson(property.getBooleanValue());
    }
    else if (property.nameMatches("ReturnRawString")) {
      // ReturnRawString is the inverse of the engine's decode flag: true means strings are left
      // undecoded.
      if (property.hasNoValue())
        return (!parser.getDecodeStrings()) + "";

      parser.setDecodeStrings(!property.getBooleanValue());
    }
    else if (property.nameMatches("AttachedFile")) {
      if (property.hasNoValue())
        return getAttachedFile();

      setAttachedFile(property.getStringValue());
    }
    else if (property.nameMatches("IgnoreExtraChars")) {
      if (property.hasNoValue())
        return parser.getIgnoreExtraChars() + "";

      parser.setIgnoreExtraChars(property.getBooleanValue());
    }
    else if (property.nameMatches("SupportStreamingInput")) {
      if (property.hasNoValue())
        return supportStreaming + "";

      supportStreaming = property.getBooleanValue();
    }
    else if (property.nameMatches("FireEventsOnBrackets")) {
      if (property.hasNoValue())
        return parser.getFireEventsOnBrackets() + "";

      parser.setFireEventsOnBrackets(property.getBooleanValue());
    }
    else if (property.nameMatches("FireCharactersByXText")) {
      if (property.hasNoValue())
        return parser.getFireCharactersByXText() + "";

      parser.setFireCharactersByXText(property.getBooleanValue());
    }
    else if (property.nameMatches("XPathZeroBased")) {
      if (property.hasNoValue())
        return parser.getXPathZeroBased() + "";

      parser.setXPathZeroBased(property.getBooleanValue());
    }
    else return super.processProperty(property);

    return "";
  }

  /**
   * Leaves errorMessage empty and the engine reset, which flushAndParse relies on when it reads
   * errorMessage.length().
   */
  public void initialize() throws CrmException2 {
    setContentLength(-1L);

    errorMessage = "";

    applyDefaults(defaults);

    super.setDocumentType(4);
    setContentType("text/xml");

    parser.reset();
  }

  /**
   * With streaming support off, the engine is reset first so that each string is a new document.
   */
  public void parseString(String xml) throws CrmException2 {
    flushAndParse(xml, !supportStreaming);
  }

  /**
   * Reads the whole file into memory in 16384-byte blocks, then decodes it with getCharset().
   */
  public void parseFile(String path) throws CrmException2 {
    // Read file text and prepare input data.
    ByteArrayBuilder bsb = new ByteArrayBuilder();
    FileInputStream is = null;

    try {
      is = new FileInputStream(path);
      byte[] buffer = new byte[16384];
      int len = 0;

      // read returns -1 at end of file; the > 0 test also stops on a zero-length read.
      while ((len = is.read(buffer, 0, buffer.length)) > 0)
        bsb.appendBytes(buffer, 0, len);
    } catch (IOException ex) {
      // Read failures become error 305, which names the path; errors on close are ignored.
      throw new CrmException2(305, "Can't read file \"" + path + "\".");
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException ex) {}
      }
    }

    byte[] bytes = bsb.toByteArray();

    // A leading BOM is skipped by decoding from offset 3 for length minus 3; for example, a
    // 10-byte file with a BOM decodes bytes 3 to 9.
    if (ByteArrayBuilder.startsWith(bytes, UTF8_BOM))
      flushAndParse(CharsetCodec.decodeRange(bytes, UTF8_BOM.length, bytes.length - UTF8_BOM.length, getCharset()),
                    true);
    else flushAndParse(CharsetCodec.decode(bytes, getCharset()), true);
  }

  /**
   * Document, fragment and XML-string parsing differ only in the document type number they pass to
   * parseWithType.
   */
  @Override
  public void parseDocument(String xml) throws CrmException2 {
    parseWithType(1, xml);
  }

  @Override
  public void parseFragment(String xml) throws CrmException2 {
    parseWithType(2, xml);
  }

  @Override
  public void parseXmlString(String xml) throws CrmException2 {
    parseWithType(5, xml);
  }

  public boolean isEventFiltered(String eventName) {

    return parser.hasXPath(eventName);

  }

  /**
   * setResponseHeaders runs first so that the content-type check and getResponseBytes see the
   * state it sets; the parsed text is the decoded response bytes, not the xml argument.
   */
  private void parseWithType(int fileType, String xml) {
    setResponseHeaders(xml);

    setDocumentType(fileType);

    // Abort on unexpected content.
    if (getRequireJson()) {
      // indexOf is case-sensitive, so application/json passes while application/JSON fails with
      // error 10232.
      if (getContentType().indexOf("json") < 0) {
        String errorText = "Server returned unexpected content type \"" + getContentType() + "\".";
        throw new CrmException2(10232, errorText);
      }
    }

    flushAndParse(decoder.decode(getResponseBytes()), true);
  }

  /**
   * Without a reset, the new text continues the engine's current parse state.
   */
  private void flushAndParse(String xml, boolean resetFlag) {
    if (resetFlag)
      parser.reset();

    parser.parse(xml);

    if (errorMessage.length() > 0 && parser.hasXPath(errorMessage)) {
      // The engine is positioned on that path before its error text is read and thrown with code
      // 0.
      parser.setXPath(errorMessage);
      throw new CrmException2(0, parser.getErrorText());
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

  public void setPathRule(String pathRules) throws CrmException2 {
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
    // Attribute and entity events are suppressed while outputFilter is set, unlike the other
    // events.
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
