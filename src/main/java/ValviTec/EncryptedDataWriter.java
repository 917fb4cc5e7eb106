/*
 * Writes an XML stream through the inherited processing and puts EncryptedData in place of
 * configured elements. generate stores the output spec, the element specs, the key, the
 * certificate and the caller's key arrays, resets the match state, registers the comma-joined
 * element names as targets, then runs processInput, which calls startElement for each piece of
 * content. When a target starts, writeEncryptedKey writes the EncryptedData opening (and an
 * EncryptedKey when there is a certificate) and starts the cipher. Content then goes to the cipher
 * until every name of that spec has ended, and finishEncryption writes the closing. validate then
 * requires every spec to have matched.
 */
package ValviTec;

import java.util.Vector;

class EncryptedDataWriter extends TripleDesSpec
{
  private TripleDesSpec writer;

  private Vector elements;

  // The symmetric key can be empty, if so, we should generate it in the output.
  private ByteBuffer2 symmetricKey;

  private Certificate2 recipientCert;

  private IntArray keyNames;

  private IntArray keyIds;

  /**
   * One flag per element spec, set to 1 when that spec's encryption is finished; validate checks
   * them.
   */
  private IntArray foundFlags = new IntArray();

  /**
   * Index of the spec being encrypted, or -1 when none is open.
   */
  private int matchedIndex;

  private boolean inEncryptedElement;

  private int encryptionType;

  /**
   * Comma-joined names of matched elements that have ended; allElementsMatched compares it with
   * the open spec's names.
   */
  private TextBuffer matchedNames = new TextBuffer();

  private EncryptionCipher cipher = new EncryptionCipher();

  /**
   * Reused for every match; writeEncryptedKey resets it before filling it in.
   */
  private EncryptedDataDocument document = new EncryptedDataDocument();

  private TextBuffer outputLog = new TextBuffer();

  public EncryptedDataWriter()
  {
    super(null, new Object());
  }

  public void generate(TripleDesSpec out, Vector elementList, ByteBuffer2 key,
      Certificate2 cert, IntArray names, IntArray ids) 
      
  {
    logInfo("Starting to generate EncryptedData content.");
    logInfo(formatMessage("Output file path: {0}.", getOutputPath()));
    
    writer = out;
    elements = elementList;
    symmetricKey = key;
    recipientCert = cert;
    keyIds = ids;
    keyNames = names;    
    // Clears the match state so that a writer used again starts outside any encrypted element.
    matchedIndex = -1;
    inEncryptedElement = false;
    encryptionType = -1;
    
    int size = elements.size();
    foundFlags.clear();
    // The caller's key arrays are emptied here and get entries only from writeEncryptedKey.
    ids.clear();
    names.clear();
    foundFlags.setSize(size);
    matchedNames.clear();
    outputLog.clear();
    
    int i;    
    for (i = 0; i < foundFlags.size(); i++)
      foundFlags.set(i, 0);
    
    TextBuffer nameList = new TextBuffer(); 
    for (i = 0; i < elements.size(); i++)
    {
      ElementSpec element = (ElementSpec) elements.get(i);
      if (nameList.length() > 0)
        nameList.append(",");
      nameList.append(element.getNames());
    }
    // With no specs the target is "/", and allElementsMatched treats matched names equal to "/" as
    // complete.
    if (elements.size() == 0)
      nameList.append("/");
    setTargetElements(nameList.getText());
    
    setProcessMode(2);
    setProgress(0, 0);
    // startElement runs for each piece of content during this call.
    processInput();
    setProgress(100, 0);
    
    logInfo("EncryptedData content generated.");
    logEncryptedData();
  }

  private void logEncryptedData() 
  {
    logDebug("EncryptedData XML:");
    logDebug(outputLog.getText());
    outputLog.clear();
  }

  /**
   * Returns the first spec that has any comma-separated name equal to name under compareText, or
   * -1. Names are split again on every call.
   */
  private int findElementIndex(String name)
  {
    int i;
    
    for (i = 0; i < elements.size(); i++)
    {
      ElementSpec element = (ElementSpec) elements.get(i);

      IntArray names = new IntArray();
      splitText(element.getNames(), ",", names);
      int j;
      for (j = 0; j < names.size(); j++)
      {
        if (compareText(names.get(j), name) == 0)
          return i;// Found
      }
    }
    return -1;// Not found
  }

  @Override
  protected void startElement(int kind, String uri, String localName,
      String qName, String atts) 
  {
    // The uri argument is the content handed to the cipher below; its byte length from
    // Base64Util.toBytes advances the progress count.
    addProgress((long) Base64Util.toBytes(uri).length, 0);
    
    EncryptionRule rule = getCurrentRule();
    int index = -1;
    int encType = 0;
    String elementName = null;
    boolean hasRule = rule == null ? false : rule.isElement();
    if (hasRule)
    {
      elementName = getCurrentElementName();
      index = findElementIndex(elementName);
    }    
    if (index != -1)
    {
      ElementSpec element = (ElementSpec) elements.get(index);
      encType = element.getEncryptionType();
    }
    boolean skipWrite = false;
    if (kind == 1)// startElement
    {
      // Check the current element whether need to be encrypted.
      if (hasRule)// This is a real element
      {          
        if (inEncryptedElement == false)
        {            
          inEncryptedElement = true;
          // Only the first matching start opens an encrypted section; nested matches are checked
          // below instead of opening a new one.
          matchedIndex = index;
          
          encryptionType = encType;
          if (encryptionType == 1)
          {
            // For type 1 the matched start tag is written in clear before writeEncryptedKey, so it
            // sits outside the EncryptedData element.
            super.startElement(kind, uri, localName, qName, atts);
            skipWrite = true; 
          }
          
          logInfo(formatMessage("Current XML element matches encrypted data, XML element: {0}.", elementName));
          writeEncryptedKey();
        }
        else
        {
          if (matchedIndex != index)
          {
            // Inside an open section, any other matched element must belong to the same spec: with
            // spec names "a,b", starting b inside a passes, but an element from another spec
            // throws.
            throw new CrmException2(610, "Invalid encrypted data.");
          }
        }
      }
    }
    
    // Check the matched element whether need to be encrypted, and encrypt/write.
    boolean encryptData = false;
    if (inEncryptedElement)
    {
      // For type 0 the matched element's own start and end tags are also encrypted, because
      // inEncryptedElement is already true when the start tag arrives.
      if (encryptionType == 0) 
      {
        encryptData = true;// all children are encrypted.
      }
      else if (encryptionType == 1) 
      {
        // The start and end tags of matched elements stay in clear text.
        if (hasRule && (kind == 1 || kind == 2))
          encryptData = false;
        else
          encryptData = true;
      }
      
      if (encryptData)
        encryptText(uri);
    }
    
    if (kind == 2)
    {
      if (hasRule)
      {
        // For example, with spec names "a,b", after a ends matchedNames is "a" and the counts
        // differ, so nothing closes; after b it is "a,b" and the section closes.
        if (matchedNames.length() > 0)
          matchedNames.append(",");
        matchedNames.append(elementName);
        if (allElementsMatched())
        {
          matchedNames.clear();
          
          if (matchedIndex != -1)
            foundFlags.set(matchedIndex, 1);
          
          // The end tag is handled after the closing is written, so for type 1 the clear end tag
          // follows the EncryptedData element.
          finishEncryption();
          logInfo(formatMessage("XML element \"{0}\" encrypted data generated.", elementName));
          
          matchedIndex = -1;
          inEncryptedElement = false;
        }
      }
    }

    // Content that went to the cipher, and a type 1 start tag already written above, are not
    // written again.
    if (!encryptData && !skipWrite)
      super.startElement(kind, uri, localName, qName, atts);    
  }

  /**
   * The key length is picked by substring match on the algorithm name. "3DES" must be tested
   * before "DES" because it contains it. For example, 3DES gives 192/8 = 24 bytes, AES128 gives
   * 16, and any unmatched name gives 32.
   */
  private void deriveSymmetricKey(String algorithm,
      ByteBuffer2 key) 
  {
    int length;
    
    if (containsText(algorithm, "3DES"))
      length = 192;
    else if (containsText(algorithm, "AES128"))
      length = 128;
    else if (containsText(algorithm, "DES"))
      length = 64;
    else if (containsText(algorithm, "AES192"))
      length = 192;
    else
      length = 256;
    
    length = length/8;
    
    TextBuffer buf = new TextBuffer();
    key.clear();
    // The key is cleared first and then filled with the derived number of random bytes.
    RandomBytes2.fill(buf, length);
    key.setBytes(buf.getBytes(), buf.length());
  }

  private void writeEncryptedKey()  
  {
    ElementSpec element = null;    
    if (matchedIndex != -1)
    {
      element = (ElementSpec) elements.get(matchedIndex);
    }
    String algorithm = writer.getAlgorithm();        
    TextBuffer encryptedKeyXml = new TextBuffer();
    
    document.reset();// Clear properties, prepare for filling the values.
    // With no matched spec the EncryptedData gets an empty id and no mime type.
    if (matchedIndex == -1)
    {
      document.id.setValue("");
    }
    else
    {
      document.id.setValue(element.getId());
      document.mimeType.setValue(element.getMimeType());
    }
    
    ByteBuffer2 symKey = null;
    ByteBuffer2 generatedKey = new ByteBuffer2();
    
    // A supplied key always wins. A key is generated only when it is empty and a certificate is
    // set; with neither, the else branch below throws 612.
    if (symmetricKey.length() > 0)
      symKey = symmetricKey;
    else if (recipientCert != null)
    {
      // then generate bytes for symmetric key 
      logInfo("SymmetricKey is empty, generating SymmetricKey using random bytes.");    
      deriveSymmetricKey(algorithm, generatedKey);
      symKey = generatedKey;
    }    
    
    if (recipientCert != null)
    {
      logInfo("Starting to encrypt SymmetricKey using RecipientCert.");
      logInfo(formatMessage("Algorithm: RSA. Using OAEP: ", 
          writer.isOaep() ? "True" : "False"));
      
      TextBuffer cipherValue = new TextBuffer();
      PublicKeyCipher rsa = new PublicKeyCipher(null, new Object());
      rsa.setCertificate(recipientCert);

      rsa.setUseOaep(writer.isOaep());
      rsa.setInput(symKey.getBytes());

      rsa.encrypt();
      
      ByteBuffer2 encrypted = new ByteBuffer2();
      encrypted.setData(rsa.getOutput());
      // The RSA output is Base64-encoded into the CipherValue of a separate EncryptedKey document;
      // the method URI depends on the OAEP setting.
      cipherValue.setText(Base64Util.toText(Base64Util.encode(
        encrypted.getBytes(), false)));
      
      logInfo("SymmetricKey encrypted.");
      logDebug(formatMessage("Cipher value: ", cipherValue.getText()));
      // Generate an EncryptedKey element
      EncryptedDataDocument encKey = new EncryptedDataDocument();
      encKey.isEncryptedKey = true;// Act as an EncryptedKey.
      if (textLength(writer.getKeyName()) > 0)// It's not empty
        encKey.keyInfo.keyName.setValue(writer.getKeyName());
      if (matchedIndex != -1 && textLength(element.getId()) > 0)
        encKey.referenceList.add(element.getId());
      
      encKey.encryptionMethod.setValue(writer.isOaep() 
        ? "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p" 
        : "http://www.w3.org/2001/04/xmlenc#rsa-1_5");
        
      encKey.cipherValue.setValue(cipherValue.getText());
      encKey.write(encryptedKeyXml);
      
      logInfo("EncryptedKey element generated.");
      logDebug(formatMessage("EncryptedKey element: ", encryptedKeyXml.getText()));
      
      // Without an EncryptedKey id the key XML goes inside this EncryptedData's KeyInfo; with one,
      // the XML and the id are handed back through keyNames and keyIds.
      if (textLength(writer.getEncryptedKeyId()) == 0)
      {
        document.keyInfo.encryptedKey.setValue(encryptedKeyXml.getText());
      }
      else
      {
        keyNames.add(encryptedKeyXml.getText());// Insert the EncryptedKey data.        
        keyIds.add(writer.getEncryptedKeyId());// Its id        
      }
    }
    else
    { 
      if (symmetricKey.length() == 0)
      {
        throw new CrmException2(612, "SymmetricKey or RecipientCert must be set.");
      }
      
      symKey = symmetricKey;
      
      if (textLength(writer.getKeyName()) > 0)
      {
        document.keyInfo.keyName.setValue(writer.getKeyName());
      }

    }
        
    // The start is written before cipher.begin, so cipher output follows the EncryptedData
    // opening.
    setAlgorithm(algorithm, document.encryptionMethod);
    
    setEncryptionType(encryptionType, document.type);
    
    document.isEncryptedKey = false;
    TextBuffer docBuf = new TextBuffer();
    document.writeStart(docBuf);    
    writeText(0, docBuf.getText());
    
    cipher.begin(this, symKey, algorithm);
  }

  private void encryptText(String text)
  {
    cipher.update(text);
  }

  private void finishEncryption()
  {
    TextBuffer docXml = new TextBuffer();
    // The cipher is finished before the closing is written so that its last output comes before
    // the end tag.
    cipher.finish();
    document.writeEnd(docXml);    
    writeText(0, docXml.getText());
  }

  private boolean allElementsMatched() 
  {
    if (matchedNames.textEquals("/") || matchedIndex == -1)
      return true;
    
    IntArray actual = new IntArray();
    IntArray expected = new IntArray();
    IntArray matched = new IntArray();
    int i;
    
    ElementSpec element = (ElementSpec) elements.get(matchedIndex);   
    splitText(matchedNames.getText(), ",", actual);// Actual

    splitText(element.getNames(), ",", expected);// Expected
    if (expected.size() != actual.size())
      return false;
    
    matched.setSize(expected.size());
    for (i = 0; i < matched.size(); i++)
      matched.set(i, 0);
    
    for (i = 0; i < actual.size(); i++)
    {
      // Verify those that expected.
      int idx = expected.indexOf(actual.get(i));      
      if (idx != -1)
      {
        matched.set(idx, 1);
      }
    }

    for (i = 0; i < matched.size(); i++)
    {
      if (matched.getInt(i) == 0)
        return false;
    }
    
    return true;
  }

  @Override
  protected void validate()
  {
    int i;
    for (i = 0; i < foundFlags.size(); i++)
    {
      // The first spec that was never fully matched throws 610 with its names, before the
      // inherited checks run.
      if (foundFlags.getInt(i) == 0)
      {
        ElementSpec element = (ElementSpec) elements.get(i);
        throw new CrmException2(610, formatMessage(
          "Failed to encrypt data: Cannot find XMLElement: \"{0}\".",
          element.getNames()));
      }
    }
    super.validate();
  }

  @Override
  protected void writeText(int kind, String text)
  {
    // Text written while the current chunk kind is 3 is also kept in outputLog, which generate
    // logs at debug level and then clears.
    if (getCurrentChunk() != null && getCurrentChunk().getKind() == 3)
    {
      outputLog.append(text);
    }
    super.writeText(kind, text);
  }
}
