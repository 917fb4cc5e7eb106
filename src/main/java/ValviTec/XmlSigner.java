/*
 * Creates and verifies XML signatures, keeping all parts of the current signature in one
 * SignatureContext shared by sign, verify and their helper steps. sign makes sure a reference
 * exists, reads pending input, digests the references, stores key info from verificationCert and
 * builds the signature. verify reads input, lets SignatureFinder collect the signatures into
 * references, and checks each one's reference digests and signature value, throwing on the first
 * failure. Progress is reported within low and high bounds set before each step. Callbacks reach
 * the listener only when the first constructor argument is a SignerListener.
 */
package ValviTec;

import java.util.Vector;

/**
 * Represents an XML signature. Provides methods to create and verify an XML
 * signature.
 */
public class XmlSigner
    extends CipherSpecBase
{
  // Holds the parts of the signature being created or verified.
  private SignatureContext signatureContext = new SignatureContext();

  /**
   * Filled by SignatureFinder during verify; each entry is passed in order to verifySignature.
   */
  private IntArray references = new IntArray();

  /**
   * Set to "/" by every reset and passed to SignatureBuilder as the canonical XML when signing.
   */
  private TextBuffer canonicalBuffer = new TextBuffer();
  /**
   * Holds the signature value. During HMAC verification, its bytes, when present, also serve as
   * the MAC key.
   */
  private ByteBuffer2 signatureValueBuffer = new ByteBuffer2();

  // The current operation state (signing or verifying);
  private int operationState;

  // The relationship to use when creating the signature.
  private int relationshipIndex;

  /**
   * RSA and DSA signature values are checked against this certificate. If it holds no certificate
   * when verifying, it is replaced by the one read from the signature's key info.
   */
  private Certificate2 signerCert;
  /**
   * storeKeyInfo writes this certificate into the key info, and createSignature passes it to
   * SignatureBuilder.
   */
  private Certificate2 verificationCert;

  private Vector extraReferences = new Vector();

  private boolean inProgress;

  // The listener to receive status/progress events as the XML is signed.
  private SignerListener listener = null;

  /**
   * The class constructor.
   */
  public XmlSigner(Object listener, Object eventListener)
  {
    super(listener, eventListener);

    // Make sure this class can listen.
    if (listener instanceof SignerListener)
    {
      this.listener = (SignerListener) listener;
    }

    // Get setup for the first operation...
    try
    {
      // A failure in reset is ignored, so construction still succeeds and the fields keep their
      // initializer values.
      this.reset();
    }
    catch (CrmException2 ignoreMe)
    {
    }

    inProgress = false;
  }

  /**
   * Returns an array containing the references currently being signed or
   * verified.
   *
   * @return an array containing the references.
   */
  public Vector getReferences()
  {
    // The live list is returned, not a copy. References added through it are the ones sign
    // digests, and an empty list makes sign add a temporary default reference.
    return signatureContext.referenceList;
  }

  /**
   * Returns the certificate used to verify the signature value.
   *
   * @return Certificate2
   */
  public Certificate2 getSignerCert()
  {
    return signerCert;
  }

  /**
   * Sets the certificate used to verify the signature value.
   *
   * @param signerCert
   *            Certificate2
   */
  public void setSignerCert(Certificate2 signerCert)
  {
    this.signerCert = signerCert;
  }

  /**
   * Returns the certificate placed in the key info when signing.
   *
   * @return Certificate2
   */
  public Certificate2 getVerificationCert()
  {
    return verificationCert;
  }

  /**
   * Sets the certificate placed in the key info when signing.
   *
   * @param verifyCert
   *            Certificate2
   */
  public void setVerificationCert(Certificate2 verifyCert)
  {
    this.verificationCert = verifyCert;
  }

  /**
   * Returns the stored signature value.
   *
   * @return a byte array
   */
  public byte[] getSignatureValue()
  {
    return signatureValueBuffer.getBytes();
  }

  /**
   * Gets or sets the value of a named attribute for this object. If the value
   * name is not recognized then the name is passed to the superclass.
   *
   * @param property
   *            the ConnectionParam object with the name whose value is to be
   *            supplied.
   * @return a String containing the value for the named property
   * @exception CrmException2
   *                thrown if an error occurs during this procedure.
   */
  @Override
  protected String getProperty(ConnectionParam property)
      throws CrmException2
  {
    // Each recognized name works as both getter and setter: with no value it returns the current
    // value, and otherwise it stores the given value and returns "". For example,
    // SignatureRelationship with value "2" sets relationshipIndex to 2, and a later call with no
    // value returns "2".
    if (property.nameMatches("SignatureID"))
    {
      if (property.hasNoValue())
        return getSignatureId();
      setSignatureId(property.getValue());
    }
    else if (property.nameMatches("SignatureXML"))
    {
      if (property.hasNoValue())
        return getSignatureXml();
      setSignatureXml(property.getValue());
    }
    else if (property.nameMatches("KeyInfoXML"))
    {
      if (property.hasNoValue())
        return signatureContext.keyInfo.xml.getText();
      signatureContext.keyInfo.xml.setText(property.getValue());
    }
    else if (property.nameMatches("KeyName"))
    {
      if (property.hasNoValue())
        return signatureContext.keyInfo.keyName.getText();
      signatureContext.keyInfo.keyName.setText(property.getValue());
    }
    else if (property.nameMatches("SignatureRelationship"))
    {
      if (property.hasNoValue())
        return "" + relationshipIndex;
      relationshipIndex = property.getIntValue();
    }
    else
    {
      // Names not handled here go to the superclass, which also produces its own return value.
      return super.getProperty(property);
    }

    return "";
  }

  /**
   * Fires a Status event to the listener. <I>The application should not
   * directly use this method.</I>
   *
   * @param position
   *            The numeric position of the message in relation to others of
   *            it's type (caller defined).
   * @param message
   *            A string containing the message.
   */
  @Override
  public void fireStatus(int position, String message)
  {
    // This and the other fire and report methods do nothing when the constructor was not given a
    // SignerListener.
    if (listener != null)
    {
      listener.onStatus(position, message);
    }
  }

  /**
   * Fires an event to the listener. <I>The application should not directly
   * use this method.</I>
   *
   * @param eventName
   *            A string containing the name of the event.
   * @param isBegin
   *            the flag passed on to the listener.
   */
  public void fireEvent(String eventName, boolean isBegin)
  {

    if (listener != null)
    {
      listener.onEvent(eventName, isBegin);
    }
  }

  /**
   * Passes a message to the listener. <I>The application should not directly
   * use this method.</I>
   *
   * @param message
   *            A string containing the message.
   */
  @Override
  public void reportMessage(String message)
  {
    if (listener != null)
    {
      listener.onMessage(message);
    }
  }

  /**
   * Fires a Progress event. <I>The application should not directly use this
   * method.</I>
   *
   * @param stepsCompleted
   *            the number of steps that have been completed.
   * @param totalSteps
   *            the number of steps that must be completed.
   * @param bytesProcessed
   *            the number of bytes processed.
   * @param stopEncryption
   *            lets the listener ask to abort the operation.
   */
  @Override
  public void reportProgress(long stepsCompleted, int totalSteps,
                             int bytesProcessed, boolean[] stopEncryption)
  {
    if (listener != null)
    {
      listener.onProgress(stepsCompleted, totalSteps, bytesProcessed, stopEncryption);
    }

  }

  /**
   * Returns the hash algorithm constant for the digest algorithm.
   *
   * @return an int containing the hash algorithm constant
   */
  public int getHashAlgorithmId()
  {
    // The digest method is kept as text in the context; hashIdFor maps that text back to the
    // numeric id.
    return hashIdFor(signatureContext.digestMethod.getText());
  }

  /**
   * Returns the signature method (algorithm) to be used to produce an XML
   * signature.
   *
   * @return a String containing the signature method.
   */
  public String getSignatureMethod()
  {
    return signatureContext.signatureMethod.getText();
  }

  /**
   * Retrieves the value of the signature ID attribute.
   *
   * @return a String containing the signature ID value.
   */
  public String getSignatureId()
  {
    return signatureContext.signatureId.getText();
  }

  /**
   * Returns an XML string containing the XML signature data.
   *
   * @return a String
   */
  public String getSignatureXml()
  {
    return signatureContext.signatureXml.getText();
  }

  /**
   * Returns the value passed on as the canonical XML when signing.
   *
   * @return String
   */
  public String getCanonicalXml()
  {
    return canonicalBuffer.getText();
  }

  /**
   * Sets the hash algorithm used in the computation of the message digest.
   *
   * @param hashAlgorithmID
   *            an int containing the hash algorithm
   */
  public void setHashAlgorithm(int hashAlgorithmID)
  {
    // lookupHashName writes the name for the id into the inherited hashName buffer. Copying it
    // into the digest method lets getHashAlgorithmId map it back.
    lookupHashName(hashAlgorithmID, hashName);
    signatureContext.digestMethod.setText(hashName.getText());
  }

  /**
   * Sets the signature method (algorithm) to be used to compute an XML
   * signature.
   *
   * @param signatureMethod
   *            a String containing the signature method (RSA-SHA256,
   *            RSA-SHA1, DSA-SHA1 or HMAC-SHA1).
   */
  public void setSignatureMethod(String signatureMethod)
  {
    signatureContext.signatureMethod.setText(signatureMethod);
  }

  /**
   * Sets the SignatureID to be inserted in a signature, or if verifying a
   * signature, indicates the ID of the signature to be verified.
   *
   * @param signatureID
   *            a String containing the user-selected ID
   */
  public void setSignatureId(String signatureID)
  {
    signatureContext.signatureId.setText(signatureID);
  }

  /**
   * Sets the signature XML for use in a verification operation.
   *
   * @param value
   *            a String containing the signature
   */
  public void setSignatureXml(String value)
  {
    signatureContext.signatureXml.setText(value);
  }

  /**
   * Sets the value passed on as the canonical XML when signing.
   *
   * @param value
   */
  public void setCanonicalXml(String value)
  {
    canonicalBuffer.setText(value);
  }

  /**
   * Sets the binary value of the signature.
   *
   * @param value
   *            an array containing a user-computed signature.
   */
  public void setSignatureValue(byte[] value)
  {
    signatureValueBuffer.setBytes(value);
  }

  /**
   * Resets the XmlSigner object to its default values.
   *
   * @exception CrmException2
   *                thrown if an error occurs during this procedure.
   */
  @Override
  public void reset()
      throws CrmException2
  {
    super.reset();

    operationState = 1;
    relationshipIndex = 0;

    // Each helper is recreated if it is null before being cleared, so reset never dereferences a
    // missing buffer.
    if (signatureContext == null)
      signatureContext = new SignatureContext();

    if (references == null)
      references = new IntArray();

    if (signatureValueBuffer == null)
      signatureValueBuffer = new ByteBuffer2();

    if (canonicalBuffer == null)
      canonicalBuffer = new TextBuffer();

    references.clear();
    signatureValueBuffer.clear();
    selectHash(2);

    signatureContext.reset();
    // The options are applied after the context's own reset, so option changes made beforehand
    // carry into the next operation.
    signatureContext.setOptions(getOptions());

    canonicalBuffer.setText("/");
  }

  /**
   * Computes the digital signature on the provided XML data.
   *
   * @exception CrmException2
   *                thrown if an error occurs during this procedure.
   */
  public void sign()
      throws CrmException2
  {
    boolean defaultReference = false;

    operationState = 2;
    log("Starting to sign XML.");

    try
    {
      // If the caller added no reference, a default XmlReference is used for this call only. The
      // finally block removes it, leaving the caller's list empty again.
      defaultReference = (signatureContext.referenceList.size() == 0);

      if (defaultReference)
      {
        // Create a default reference when none was given.
        XmlReference reference = new XmlReference();
        signatureContext.referenceList.add(reference);
      }

      // Read the pending input data before processing it.
      if ((dataSource != null) || (blockMode))
      {
        // Input from a data source or block mode is read in full and set as pending data before
        // any digest is computed.
        TextBuffer pathData = new TextBuffer();
        readInput(pathData);
        setPendingData(pathData.getText());
      }

      updateProgress(0, 100, 0, 0);

      // Order matters. Digests are computed first and key info is stored next, and only then does
      // createSignature build from the context those two steps filled.
      digestReferences();
      processKeyInfo();
      createSignature();
      updateProgress(0, 100, 100, 0);
    }
    finally
    {
      log("Finished signing XML.");
      // The finally block runs on success and on failure. It resets the state, removes the default
      // reference and clears pending data so the next call does not reuse it.
      operationState = 0;

      if (defaultReference)
        signatureContext.referenceList.clear();

      setResult(getResult());

      setPendingData("");
    }
  }

  /**
   * Verifies every signature found in the provided XML data. An exception
   * is thrown if a signature is not valid.
   *
   * @exception CrmException2
   *                thrown if an error occurs during this procedure.
   */
  public void verify()
      throws CrmException2
  {
    operationState = 1;
    log("Starting to verify signature(s).");

    // Input is prepared before the try block, so a failure here skips the cleanup in the finally
    // block.
    prepareInput();

    try
    {
      // Read the pending input data before processing it.
      if ((dataSource != null) || (blockMode))
      {
        TextBuffer pathData = new TextBuffer();
        readInput(pathData);
        setPendingData(pathData.getText());
      }

      updateProgress(0, 100, 0, 0);
      checkSignaturesPresent();
      updateProgress(50, 95, 0, 0);

      // Try to verify each signature as we go. An exception will
      // be thrown if any signature is not valid.
      for (int i = 0; i < references.size(); i++)
      {
        // Each signature gets an equal slice of the 50 to 95 progress range. With 3 signatures,
        // signature 1 runs from 50 + 45/3 = 65 to 50 + 90/3 = 80.
        int start = 50 + ((45 * i) / references.size());
        int end = 50 + ((45 * (i + 1)) / references.size());

        log(formatNumber("Verifying signature {0}:", i));
        setStart(start);
        setEnd(end);
        // verifySignature throws on an invalid signature, so the signatures after it are not
        // checked.
        verifySignature(references.get(i));
      }

      updateProgress(50, 95, 100, 0);
      updateProgress(0, 100, 100, 0);
    }
    finally
    {
      log("Finished verify signature(s).");
      operationState = 0;
      setResult(getResult());
      setPendingData("");
    }
  }

  /**
   * Preparse the XML and throw an exception if signatures are not found.
   */
  private void checkSignaturesPresent()
  {
    SignatureFinder calc = new SignatureFinder();

    // SignatureFinder reports its progress within 5 to 45.
    setRangeLow(5);
    setRangeHigh(45);

    calc.setOptions(getOptions());
    calc.setListener((ProcessListener) this);
    calc.findSignatures(references);

    // An empty result is an error, so verify never completes on a document that has no signatures.
    if (references.size() == 0)
      throw new CrmException2(606,
                                    "Cannot find a valid signature in the XML document.");
  }

  /**
   * Verifies the specified signature element.
   *
   * @param reference
   *            The signature XML to verify.
   */
  private void verifySignature(String reference)
  {
    Certificate2 calculatedCert;
    int startProgress = getRangeLow();
    int endProgress = getRangeHigh();

    // An empty certificate stands in for null so that hasCertificate can test it below.
    if (signerCert == null)
      signerCert = new Certificate2();

    calculatedCert = new Certificate2();

    // Extract the signature in the generic SignatureContext object.
    signatureContext.setVerifying(true);
    setContext("");
    signatureContext.signatureXml.setText(reference);
    setStepProgress(10, 0);

    // The context is loaded from the stored signature XML, and calculatedCert is handed in with it
    // for use when the key info is valid.
    signatureContext.load(this, calculatedCert);
    setStepProgress(30, 0);

    // Use the certificate read from the signature's key info when no signer
    // certificate has been set.
    if (signatureContext.keyInfo.valid && !hasCertificate(signerCert))
      signerCert = calculatedCert;

    logDetail("Firing SignatureInfo event.");
    // The event carries the signature id and whether the key info was valid. Listeners may look at
    // the references, which are logged right after.
    fireEvent(getSignatureId(), signatureContext.keyInfo.valid);
    logDetail("SignatureInfo event has returned. The current references are:");
    signatureContext.logReferences();

    // Digest checking uses the 35% to 65% portion of this signature's range. For a range of 50 to
    // 65, that is 50 + 525/100 = 55 to 50 + 975/100 = 59.
    setRangeLow(startProgress + (((endProgress - startProgress) * 35) / 100));
    setRangeHigh(startProgress + (((endProgress - startProgress) * 65) / 100));

    verifyReferenceDigests();

    // The full range is restored so that signature-value checking reports across the whole slice.
    setRangeLow(startProgress);
    setRangeHigh(endProgress);

    // signerCert is a field, so a certificate taken from one signature's key info stays set, and
    // later signatures in the same verify run are checked against it.
    verifySignatureValue();
  }

  /**
   * Validates the digest value for every reference in the signature.
   */
  private void verifyReferenceDigests()
  {
    log("Verifying digest value for all references.");

    DigestProcessor processor = new DigestProcessor();
    processor.setOptions(getOptions());
    processor.setListener((ProcessListener) this);

    processor.verifyDigests(signatureContext, getInputOptions(), getOutputOptions());

    log("Finished verifying digest value for all references.");
  }

  /**
   * Verifies the signature value for the specified signature.
   */
  private void verifySignatureValue()
  {
    log("Starting to verify signature value.");

    PublicKeyCipher rsaExportVerify = new PublicKeyCipher(null, new Object()); // RSA
    DsaVerifier dsaVerify = new DsaVerifier(null, new Object()); // DSA
    MacCalculator hmacVerify = new MacCalculator(null, new Object()); // HMAC

    TextBuffer calculatedSignature = new TextBuffer();

    XmlCanonicalizer canonicalizeSignedInfo = new XmlCanonicalizer();
    int signatureMethod = -1;
    byte[] signedInfoValue;
    byte[] signatureValue;

    setStepProgress(70, 0);

    // Canonicalize the SignedInfo element of the signature.
    canonicalizeSignedInfo.setOptions(getOptions());
    // SignedInfo is canonicalized from the stored signature XML, and the signature value is
    // checked against that canonical output rather than the original text.
    canonicalizeSignedInfo.select(signatureContext.digestMethod.getText(),
                                  "SignedInfo", getInputOptions(),
                                  getOutputOptions(), "");
    canonicalizeSignedInfo.load(signatureContext.signatureXml
                                    .getText(), true);
    calculatedSignature.setText(canonicalizeSignedInfo.getOutput());

    // Pick the verifier for the signature algorithm.
    if (sameAlgorithm(signatureContext.signatureMethod.getText(), "RSA-SHA256"))
    {
      rsaExportVerify.setHashAlgorithm(2);
      signatureMethod = 0; // RSA
    }
    else if (sameAlgorithm(signatureContext.signatureMethod.getText(), "RSA-SHA1"))
    {
      rsaExportVerify.setHashAlgorithm(0);
      signatureMethod = 0; // RSA
    }
    else if (sameAlgorithm(signatureContext.signatureMethod.getText(), "DSA-SHA1"))
    {
      dsaVerify.setHashAlgorithm(0);
      signatureMethod = 1; // DSA
    }
    else if (sameAlgorithm(signatureContext.signatureMethod.getText(), "HMAC-SHA1"))
    {
      signatureMethod = 2; // HMAC
    }
    else
    {
      // An unknown method throws error 602 before any certificate or key is looked at.
      throw new CrmException2(602,
                                    formatText("Signature algorithm '{0}' is not supported.",
                                               signatureContext.signatureMethod.getText()));
    }

    signedInfoValue = Base64Util.toBytes(calculatedSignature.getText());
    signatureValue = Base64Util.decode(signatureContext.signatureValue.getText());

    // RSA and DSA signatures need a certificate to verify with.
    if (((signatureMethod == 0) || (signatureMethod == 1)) &&
        !hasCertificate(signerCert))
    {
      // HMAC is exempt from this check because it verifies with a key instead of a certificate.
      throw new CrmException2(611,
                                    "Failed to parse certificate: KeyInfo does not contain X509Data or KeyValue.");
    }

    if (signatureMethod == 0)
    { // RSA
      rsaExportVerify.setCertificate(signerCert);
      rsaExportVerify.setSignature(signatureValue);
      rsaExportVerify.setData(signedInfoValue);

      if (!rsaExportVerify.verify())
      {
        throw new CrmException2(604,
                                      "Failed to verify signature using SignerCert.");
      }
    }
    else if (signatureMethod == 1)
    { // DSA
      dsaVerify.setCertificate(signerCert);
      dsaVerify.setSignature(signatureValue);
      dsaVerify.setData(signedInfoValue);

      if (!dsaVerify.verify())
      {
        throw new CrmException2(604,
                                      "Failed to verify signature using SignerCert.");
      }
    }
    else
    {
      TextBuffer signature = new TextBuffer();

      hmacVerify.setEncoded(false);
      hmacVerify.setAlgorithm(11);
      hmacVerify.setData(signedInfoValue);
      // The MAC key is set from signatureValueBuffer only when the buffer holds bytes; otherwise
      // no key is set here.
      if (signatureValueBuffer.length() > 0)
      {
        hmacVerify.setKey(signatureValueBuffer.getBytes());
      }
      hmacVerify.compute();

      // The computed MAC is Base64 encoded and compared as text with the SignatureValue from the
      // document.
      signature.setText(Base64Util.asString(Base64Util.encode(hmacVerify.getMac(), false)));

      if (!signature.matches(signatureContext.signatureValue.getText()))
      {
        throw new CrmException2(604,
                                      "Failed to verify signature.");
      }
    }
    log("Finished verifying signature value.");

    setStepProgress(90, 0);
  }

  /**
   * Calculates the digest of the references.
   */
  private void digestReferences()
  {
    DigestProcessor processor = new DigestProcessor();
    // Digest computation reports its progress within 5 to 45, matching the range
    // checkSignaturesPresent uses when verifying.
    setRangeLow(5);
    setRangeHigh(45);
    processor.setOptions(getOptions());
    processor.setListener((ProcessListener) this);
    processor.computeDigests(signatureContext, getInputOptions(), getOutputOptions());
  }

  /**
   * Stores the key information and completes it in the SignatureContext.
   */
  private void processKeyInfo()
  {
    // Key info handling reports its progress within 50 to 70, between digesting and building.
    updateProgress(50, 70, 0, 0);
    storeKeyInfo();
    signatureContext.finishKeyInfo();
    updateProgress(50, 70, 100, 0);
  }

  /**
   * Stores the key info data to the SignatureContext.
   */
  private void storeKeyInfo()
  {
    if (null != verificationCert)
    {
      TextBuffer calculatedSignature = new TextBuffer();

      calculatedSignature.setText(verificationCert
                                      .toXml(false));

      // Line breaks are removed from the certificate XML before it is stored in the key info.
      calculatedSignature.replace("\r\n", "");

      // Certificate XML containing an X509Data element goes into the x509Data slot and anything
      // else into keyValue. With verificationCert null, neither slot is touched.
      if (calculatedSignature.contains("<X509Data>"))
        signatureContext.keyInfo.x509Data.setText(calculatedSignature.getText());
      else
        signatureContext.keyInfo.keyValue.setText(calculatedSignature.getText());
    }
  }

  /**
   * Creates a signature using the SignatureContext object.
   */
  private void createSignature()
  {
    SignatureBuilder processor = new SignatureBuilder();
    // Signature building reports its progress within 75 to 95, after the key info step.
    setRangeLow(75);
    setRangeHigh(95);
    setWriteMode(true);
    processor.setOptions(getOptions());
    processor.setListener((ProcessListener) this);
    processor.build(this, getCanonicalXml(),
                    this.relationshipIndex, getInputOptions(), getOutputOptions(),
                    this.signatureContext, this.verificationCert,
                    this.signatureValueBuffer);
  }

}
