/*
 * Models a packet that carries a symmetric session key encrypted to a public key, with RSA
 * (algorithm codes 1 to 3) using one field and ElGamal (16) using two. readBody parses the
 * version, key id, algorithm and fields, and writeBody emits them in the same order.
 * decryptSessionKey turns the fields into the symmetric algorithm byte and session key using a
 * secret key, and encryptSessionKey does the reverse with a public key. Getters for parsed data
 * call ensureParsed first, and setters call markModified on a change.
 */
package ValviTec;

public class PublicKeyEncSessionKeyPacket extends PgpPacket
{
  private int version;
  
  private TextBuffer keyId = new TextBuffer();
  
  private int publicKeyAlgorithm;
  
  private TextBuffer mpi2 = new TextBuffer();
  
  private TextBuffer mpi3 = new TextBuffer();
  
  private byte symmetricAlgorithm;
  
  private TextBuffer sessionKey = new TextBuffer();
  
  /**
   * Defaults for a new packet: version 3, the only one readBody accepts, and public-key algorithm
   * 1, one of the codes handled as RSA.
   */
  public PublicKeyEncSessionKeyPacket()
  {
    setTag(1);
    
    version = 3;
    
    publicKeyAlgorithm = 1;
    
    symmetricAlgorithm = 3;
  }
  
  public int getVersion()
  {
    ensureParsed();
    return version;
  }
  
  /**
   * Returns the key id bytes despite the Mpi1 name; toString prints eight of them.
   */
  public byte[] getMpi1()
  {
    ensureParsed();
    return keyId.getBytes();
  }
  
  public void setMpi1(byte[] mpi, int len)
  {
    if (!keyId.equalsBytes(mpi, len)) {
      keyId.setBytes(mpi, len);
      markModified();
    }
  }
  
  public int getPublicKeyAlgorithm()
  {
    ensureParsed();
    return publicKeyAlgorithm;
  }
  
  public void setPublicKeyAlgorithm(int algorithm)
  {
    if (publicKeyAlgorithm != algorithm) {
      publicKeyAlgorithm = algorithm;
      markModified();
    }
  }
  
  public byte[] getMpi2()
  {
    ensureParsed();
    return mpi2.getBytes();
  }
  
  public int getMpi2Length()
  {
    ensureParsed();
    return mpi2.length();
  }
  
  /**
   * Unlike the other setters, setMpi2 and setMpi3 mark the packet modified even when the bytes are
   * unchanged.
   */
  public void setMpi2(byte[] mpi, int len)
  {
    mpi2.setBytes(mpi, len);
    markModified();
  }
  
  public byte[] getMpi3()
  {
    ensureParsed();
    return mpi3.getBytes();
  }
  
  public int getMpi3Length()
  {
    ensureParsed();
    return mpi3.length();
  }
  
  public void setMpi3(byte[] mpi, int len)
  {
    mpi3.setBytes(mpi, len);
    markModified();
  }
  
  /**
   * There is no ensureParsed call here or in the session key getters, because readBody never sets
   * these fields; they are filled only by decryptSessionKey or the setters.
   */
  public byte getSymmetricAlgorithm()
  {
    return symmetricAlgorithm;
  }
  
  public void setSymmetricAlgorithm(byte symmetricAlgorithm)
  {
    if (this.symmetricAlgorithm != symmetricAlgorithm) {
      this.symmetricAlgorithm = symmetricAlgorithm;
      markModified();
    }
  }
  
  public byte[] getSessionKey()
  {
    return sessionKey.getBytes();
  }
  
  public int getSessionKeyLength()
  {
    return sessionKey.length();
  }
  
  public void setSessionKey(byte[] key, int len)
  {
    if (!sessionKey.equalsBytes(key, len)) {
      sessionKey.setBytes(key, len);
      markModified();
    }
  }
  
  /**
   * Dispatches on the public-key algorithm, requires a key of the matching type, decrypts the
   * field or fields, then splits the plaintext. ElGamal is refused in FIPS mode before the key
   * type is checked.
   */
  public void decryptSessionKey(Object secretKey)
    throws WebApiException
  {
    TextBuffer tmp = new TextBuffer();
    
    if (getPublicKeyAlgorithm() == 16) {
      if (PgpUtil.isFipsMode()) {
        throw new CrmException2(109, "ElGamal is not a FIPS compliant algorithm.");
      }
      if ((secretKey instanceof ElGamalKey)) {
        ElGamalCipher elGamal = 
          (ElGamalCipher)CipherFactory.create("ElGamal");
        elGamal.init((ElGamalKey)secretKey);
        tmp.setBytes(elGamal.decrypt(new byte[][] { getMpi2(), getMpi3() }));
      }
      else {
        throw new CrmException2(508, "Mismatch key and algorithm, should not happen!");
      }
    } else if ((getPublicKeyAlgorithm() == 1) || 
      (getPublicKeyAlgorithm() == 2) || 
      (getPublicKeyAlgorithm() == 3))
    {
      if ((secretKey instanceof RsaKey)) {
        RsaCipher rsa = 
          (RsaCipher)CipherFactory.create("RSA");
        rsa.init((RsaKey)secretKey);
        tmp.setBytes(rsa.decrypt(getMpi2()));
      }
      else {
        throw new CrmException2(508, "Mismatch key and algorithm, should not happen!");
      }
    }
    else
    {
      throw new CrmException2(508, "Unsupported asymmetric algorithm, should not happen!");
    }
    
    // At least three bytes are needed: one algorithm byte plus the two checksum bytes, which
    // leaves a key that may be empty.
    if (tmp.length() < 3) {
      throw new CrmException2(508, "Invalid session key data, should not happen!");
    }
    
    // Decrypted data: algorithm byte, session key, two-byte checksum
    symmetricAlgorithm = tmp.getBytes()[0];
    
    TextBuffer checksum = new TextBuffer();
    TextBuffer sessionKey1 = new TextBuffer();
    TextBuffer checksum1 = new TextBuffer();
    
    // Example: 19 decrypted bytes give byte 0 as the algorithm, bytes 1 to 16 as a 16-byte key (19
    // minus 3), and bytes 17 and 18 as the checksum, which must equal the checksum computed over
    // the key.
    checksum.setBytes(tmp.bytesFrom(tmp.length() - 2), 2);
    sessionKey1.setBytes(tmp.bytesFrom(1), tmp.length() - 3);
    PgpUtil.computeChecksum(sessionKey1.getBytes(), sessionKey1.length(), checksum1);
    
    if (!checksum1.equalsBytes(checksum.getBytes(), checksum.length())) {
      throw new CrmException2(130, "Invalid public key session key.");
    }
    
    // sessionKey changes only after the checksum matches, while symmetricAlgorithm was already set
    // from byte 0 above.
    sessionKey.assign(sessionKey1);
  }
  
  /**
   * Builds the same layout that decryptSessionKey expects (algorithm byte, key, then the checksum
   * computeChecksum appends to tmp) and encrypts it. ElGamal fills both fields from its two parts;
   * RSA fills mpi2 and empties mpi3.
   */
  public void encryptSessionKey(Object publicKey)
    throws WebApiException
  {
    TextBuffer tmp = new TextBuffer();
    
    tmp.append(getSymmetricAlgorithm());
    tmp.append(sessionKey.getBytes(), sessionKey.length());
    PgpUtil.computeChecksum(sessionKey.getBytes(), sessionKey.length(), tmp);
    
    if (getPublicKeyAlgorithm() == 16) {
      if (PgpUtil.isFipsMode()) {
        throw new CrmException2(109, "ElGamal is not a FIPS compliant algorithm.");
      }
      
      if ((publicKey instanceof ElGamalKey)) {
        ElGamalCipher elGamal = 
          (ElGamalCipher)CipherFactory.create("ElGamal");
        elGamal.init((ElGamalKey)publicKey);
        byte[][] parts = elGamal.encrypt(tmp.getBytes());
        
        setMpi2(parts[0], parts[0].length);
        setMpi3(parts[1], parts[1].length);
      }
      else {
        throw new CrmException2(508, "Mismatch key and algorithm, should not happen!");
      }
    } else if ((getPublicKeyAlgorithm() == 1) || 
      (getPublicKeyAlgorithm() == 2) || 
      (getPublicKeyAlgorithm() == 3))
    {
      if ((publicKey instanceof RsaKey)) {
        RsaCipher rsa = 
          (RsaCipher)CipherFactory.create("RSA");
        rsa.init((RsaKey)publicKey);
        TextBuffer buf = new TextBuffer();
        buf.setBytes(rsa.encrypt(tmp.getBytes()));
        setMpi2(buf.getBytes(), buf.length());
        setMpi3(emptyBytes, 0);
      }
      else {
        throw new CrmException2(508, "Mismatch key and algorithm, should not happen!");
      }
    }
    else
    {
      throw new CrmException2(508, "Unsupported asymmetric algorithm, should not happen!");
    }
  }
  
  /**
   * Fails with code 113 when mpi2 is empty, so a packet must be encrypted or given mpi2 before it
   * is written; an algorithm outside 1 to 3 and 16 fails with code 109.
   */
  @Override
  protected void writeBody(TextBuffer stream) throws CrmException2
  {
    writeInt(stream, version, 1);
    writeKeyId(stream, keyId.getBytes(), keyId.length());
    writeInt(stream, publicKeyAlgorithm, 1);
    
    if (mpi2.length() <= 0) {
      throw new CrmException2(113, PgpUtil.errorMessage(113));
    }
    
    // RSA algorithms carry one MPI, ElGamal carries two
    if ((publicKeyAlgorithm == 1) || 
      (publicKeyAlgorithm == 2) || 
      (publicKeyAlgorithm == 3))
    {
      writeMpi(stream, mpi2.getBytes(), mpi2.length());
    } else if (publicKeyAlgorithm == 16) {
      writeMpi(stream, mpi2.getBytes(), mpi2.length());
      writeMpi(stream, mpi3.getBytes(), mpi3.length());
    } else {
      TextBuffer tmp = new TextBuffer();
      tmp.setText("Unsupport public-key algorithms: ");
      tmp.appendText(PgpUtil.publicKeyAlgorithmName(publicKeyAlgorithm));
      throw new CrmException2(109, tmp.getText());
    }
  }
  
  /**
   * Only version 3 is accepted. For an algorithm code other than 1 to 3 or 16, no fields are read
   * and both stay empty after the clears.
   */
  @Override
  protected void readBody()
    throws CrmException2
  {
    version = readInt(1);
    if (version != 3) {
      throw new CrmException2(108, "Unsupport version of Public-Key Encrypted Session Key Packet.");
    }
    
    keyId.clear();
    readKeyId(keyId);
    publicKeyAlgorithm = readInt(1);
    
    mpi2.clear();
    mpi3.clear();
    
    if ((publicKeyAlgorithm == 1) || 
      (publicKeyAlgorithm == 2) || 
      (publicKeyAlgorithm == 3))
    {
      readMpi(mpi2);
    } else if (publicKeyAlgorithm == 16) {
      readMpi(mpi2);
      readMpi(mpi3);
    }
  }
  
  /**
   * super.toString is called first and its return value is discarded; the rest is appended to the
   * inherited text buffer. The symmetric algorithm shown is the default or the last decrypted or
   * set value.
   */
  @Override
  public String toString()
  {
    super.toString();
    
    text.appendText("\r\n\tVersion: ");
    text.appendNumber(getVersion());
    
    text.appendText("\r\n\tKeyId: ");
    PgpUtil.appendHex(getMpi1(), 8, text);
    
    text.appendText("\r\n\tPublic-key algorithm: ");
    text.appendText(PgpUtil.publicKeyAlgorithmName(getPublicKeyAlgorithm()));
    
    text.appendText("\r\n\tSymmetric algorithm: ");
    text.appendText(PgpUtil.symmetricAlgorithmName(getSymmetricAlgorithm()));
    
    if ((getPublicKeyAlgorithm() == 1) || 
      (getPublicKeyAlgorithm() == 2) || 
      (getPublicKeyAlgorithm() == 3))
    {
      text.appendText("\r\n\tField1: ");
      PgpUtil.appendHex(getMpi2(), getMpi2Length(), text);
    } else if (getPublicKeyAlgorithm() == 16) {
      text.appendText("\r\n\tField1: ");
      PgpUtil.appendHex(getMpi2(), getMpi2Length(), text);
      
      text.appendText("\r\n\tField2: ");
      PgpUtil.appendHex(getMpi3(), getMpi3Length(), text);
    } else {
      text.appendText("\r\nUnsupported public-key algorithm!!!");
    }
    
    return text.getText();
  }
}
