package ValviTec;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 *  NTLM authenticator: builds the type 1 and type 3 messages and derives the session keys.
 */
class NtlmAuthenticator extends Authenticator  {

   private static String clientSigningMagic = "session key to client-to-server signing key magic" +
      " constant" + "\u0000";
   private static String clientSealingMagic = "session key to client-to-server sealing key magic constant" +
      "\u0000";
   private static String serverSigningMagic = "session key to server-to-client signing key magic constant" +
      "\u0000";
   private static String serverSealingMagic = "session key to server-to-client sealing key magic constant" +
      "\u0000";

   private static byte majorVersion = 0x00;
   private static byte minorVersion = 0x00;
   private static int buildNumber = 0x0000;
   private static int ntlmRevision = 0x0F;

   // Constant block that is DES-encrypted with the password-derived keys to build the LM hash.
   private static final byte[] lmHashKey = {0x4B, 0x47, 0x53, 0x21, 0x40, 0x23, 0x24,
         0x25}; // "KGS!@#$%"

   private static final byte[] ntlmOid = {0x2A, (byte)0x86, (byte)0x48, (byte)0x86,
         (byte)0xF7, 0x12, 0x01, 0x02, 0x02};

   private int negotiatedFlags = 0;
   private boolean clientMode = false;

   private CipherEngine clientCipher = null;
   private CipherEngine serverCipher = null;

   private byte[] clientSigningKey = null;
   private byte[] clientSealingKey = null;
   private byte[] serverSigningKey = null;
   private byte[] serverSealingKey = null;

   // Options
   private String charset = "ASCII";
   private String username="", domain="", password="", workstation="", hostname="";
   private boolean ntlm2Enabled = false;
   private boolean extendedSecurity = false;
   private boolean useNtlmResponse = true;
   private int sequenceNumber = 0;
   private boolean signingRequired = false;
   private boolean sealingRequired = false;

   private Certificate2 tlsCertificate = null;

   private String servicePrincipal = "";
   private String serviceHost = "";
   private String serviceRealm = "";
   private boolean useSsoCredentials = false;
   private StringBuffer log = new StringBuffer();

   public NtlmAuthenticator(boolean clientMode, boolean ntlm2Enabled, boolean extendedSecurity)
   {
      this.clientMode = clientMode;
      this.ntlm2Enabled = ntlm2Enabled;
      this.extendedSecurity = extendedSecurity;
   }

   /**
    * Sets an alternate service principal to use for negotiate.
    * @param value The service principal.
    */
   public void setServicePrincipal(String value)
   {
      this.servicePrincipal = value;
   }

   /**
    * Sets an alternate service host to use for negotiate.
    * @param value The service host.
    */
   public void setServiceHost(String value)
   {
      this.serviceHost = value;
   }

   /**
    * Sets an alternate service realm to use for negotiate.
    * @param value The service realm.
    */
   public void setServiceRealm(String value)
   {
      this.serviceRealm = value;
   }

   /**
    * Sets whether the client will attempt to use the integrated SSO credentials.
    * @param value Indicates whether to attempt to use the integrated SSO credentials.
    */
   public void setUseSsoCredentials(boolean value)
   {
      this.useSsoCredentials = value;
   }

    /**
     * The log messages collected during negotiate.
     * @return The accumulated log messages.
     */
    public String getLog() {
      return log.toString();
    }

   /**
    * Sets if NTLM should use the NT response (default) or the LM response.
    * @param value Indicates whether to use the NT response.
    * @jms.defaultValue true
    */
   public void setUseNtlmResponse(boolean value) {
      useNtlmResponse = value;
   }

   /**
    * Sets the server certificate of the TLS connection.
    * @param value The TlsCertificate object representing the server certificate.
    */
   public void setTlsCertificate(Certificate2 value) {
      tlsCertificate = value;
   }


  /**
   * Determine whether or not the given Object Identifier is for the NTLM mechanism.
   * @param oid The given Object Identifier value.
   * @return true if the given OID is the NTLM mechanism, otherwise false.
   */
  public static boolean isNtlmMechanism(String oid) {

    boolean match = false;
    if (DigestUtil.isNullOrEmpty(oid)) return false;

    int res = ByteComparator.compare(DigestUtil.toOidBytes(oid), ntlmOid);
    match = (res == 0);
    return match;
  }


   /**
    * The primary NTLM authentication interop.
    */
   public byte[] authenticate(String mechanismOid, String user, String connectionDomain,
         String pass, String host, byte[] securityToken, Object calculationParameters)
   {
      String calcDomain = connectionDomain;
      if (calcDomain.length() == 0) {
         int dIndex = user.indexOf("\\");
         if (dIndex > -1) {
            calcDomain = user.substring(0, dIndex);
            user = user.substring(dIndex + 1);
         } else {
            dIndex = user.indexOf("@");
            if (dIndex > -1) {
               calcDomain = user.substring(dIndex + 1);
               user = user.substring(0, dIndex);
            }
         }
      }

      if (!user.equals(username) || !calcDomain.equals(domain)
            || !pass.equals(password) || !host.equals(hostname)) {
         // Session has now changed.
         username = user;
         domain = calcDomain;
         password = pass;
         hostname = host;
      }

      if (mechanismOid.equalsIgnoreCase("Negotiate") && !clientMode && securityToken.length == 0) {
         // Try negotiate first; on failure fall back to NTLM.
         try {
            log = new StringBuffer();
            return SpnegoNegotiator.negotiate(user, calcDomain, pass, host, servicePrincipal, serviceHost, serviceRealm,useSsoCredentials, this.log);
         } catch (CrmException2 ce2) {
            // Drop back into NTLM
         }
      }

      if (!clientMode) {
         if (securityToken.length == 0) {
            return createType1Message();
         } else {
            return createType3Message(securityToken);
         }
      } else {
         return EMPTY_TOKEN;
      }
   }

   /**
    * Wrapping is not supported; always returns an empty array.
    */
   public byte[] wrapMessage(byte[] buffer, int sequenceNum,
         boolean encrypt)
   {
    byte[] wrappedData = new byte[0];
    return wrappedData;
   }

   private void initServerCipher() {
      if (serverCipher == null) {
         if (serverSealingKey == null) {
            return;
         }
         CipherSetup cipherSetup = new CipherSetup();
         try {
            cipherSetup.setKey(serverSealingKey);
            serverCipher = cipherSetup.getDecryptCipher();
         } catch (CryptoException ce) {
            throw new CrmException2(ce);
         }
      }
   }

   private void initClientCipher() {
      if (clientCipher == null) {
         if (clientSealingKey == null) {
            return;
         }
         CipherSetup cipherSetup = new CipherSetup();
         try {
            cipherSetup.setKey(clientSealingKey);
            clientCipher = cipherSetup.getDecryptCipher();
         } catch (CryptoException ce) {
            throw new CrmException2(ce);
         }
      }
   }

  /**
    * Takes a wrapped message, skips its 16-byte signature and returns the rest,
    * decrypted with the sealing cipher when one is available.
    */
   public byte[] unwrapMessage(byte[] wrappedMessage, int sequenceNumber,
         boolean[] result) {

      int signLength = 16;
      
      if (wrappedMessage == null || wrappedMessage.length < signLength) {
         throw new CrmException2(0, "Could not unwrap message: message is too short.");
      }

      byte[] signatureBytes = DigestUtil.copyRange(wrappedMessage, 0, signLength);
      byte[] dataBytes = new byte[wrappedMessage.length - signatureBytes.length];

      CipherEngine cipher = null;

      if (clientMode) {
         initClientCipher();
         cipher = clientCipher;
      } else {
         initServerCipher();
         cipher = serverCipher;
      }
      try {
         if (cipher != null) {
            cipher.updateAndCopy(wrappedMessage, signatureBytes.length, dataBytes.length, dataBytes, 0);
         } else {
            System.arraycopy(wrappedMessage, signatureBytes.length, dataBytes, 0, dataBytes.length);
         }
         return dataBytes;
      } catch (Exception e) {
         throw new CrmException2(e);
      }
   }

  /**
   * Sets whether signing is required.
   */
   public void setSigningRequired(boolean value)
   {
      this.signingRequired = value;
   }

   /**
    * Indicates whether signing is required.
    */
   public boolean isSigningRequired()
   {
      return this.signingRequired;
   }

   /**
    * Sets whether sealing is required.
    */
   public void setSealingRequired(boolean value)
   {
      this.sealingRequired = value;
   }

   /**
    * Indicates whether sealing is required.
    */
   public boolean isSealingRequired()
   {
      return this.sealingRequired;
   }

  private static void writeVersion(NtlmMessageBuffer buffer) {
    buffer.writeByte(majorVersion);
    buffer.writeByte(minorVersion);
    buffer.writeShort(buildNumber);
    buffer.writeBytes(new byte[3]);

    buffer.writeByte(ntlmRevision);
  }

  private static void writeFlaggedString(NtlmMessageBuffer buffer, String value,
      String charset, int offsetOffset, int[] flags, int flag) {
    writeFlaggedBytes(buffer, encodeString(value, charset), offsetOffset, flags, flag);
  }

  // Writes the field and sets the flag only when there are bytes to write.
  private static void writeFlaggedBytes(NtlmMessageBuffer buffer, byte[] valueBytes,
      int offsetOffset, int[] flags, int flag) {
    if (valueBytes.length > 0) {
      writeBytesField(buffer, valueBytes, offsetOffset);
      flags[0] |= flag;
    }
  }

  private static void writeStringField(NtlmMessageBuffer buffer, String value,
      String charset, int offset) {
    writeBytesField(buffer, encodeString(value, charset), offset);
  }

  // Fills in the length, max length and offset of a security buffer, then appends the data.
  private static void writeBytesField(NtlmMessageBuffer buffer, byte[] valueBytes,
      int offset) {
    if (valueBytes.length > 0) {
      buffer.writeShortAt(offset + 0, valueBytes.length);
      buffer.writeShortAt(offset + 2, valueBytes.length);
      buffer.writeIntAt(offset + 4, buffer.position());
      buffer.writeBytes(valueBytes);
    }
  }

  /**
   * Creates the Type 1 (negotiate) message.
   */
  private byte[] createType1Message() {
    NtlmMessageBuffer buffer = new NtlmMessageBuffer();

    // Signature
    buffer.writeAscii("NTLMSSP");

    // Type
    buffer.writeInt(1);

    // Negotiate flags
    buffer.writeInt(0); // Write negotiate flags later

    buffer.writeLong(0);     // Optional Domain
    buffer.writeLong(0);     // Optional Workstation

    charset = "ASCII";

    String myHostName = "";
    try {
      myHostName = NetworkUtil.getHostName();
    } catch (Exception he) {
    }

    if (clientMode) {
      hostname = myHostName;
    } else {
      if (workstation.length() <= 0) {
        workstation = upcase(myHostName);
      }
    }

    writeVersion(buffer);

    int[] flags = new int[] {0xa2088207};

    if (isSealingRequired()) {
      flags[0] |= 0x10 | 0x20 | 0x40000000;
    }

    negotiatedFlags = flags[0];

    //
    // Write Domain
    //
    writeFlaggedString(buffer, domain, charset, 16, flags, 0x1000);

    //
    // Write Workstation
    //
    writeFlaggedString(buffer, workstation, charset, 24, flags, 0x2000);

    // Write negotiate flags
    buffer.writeIntAt(12, flags[0]);

    return buffer.toByteArray();
  }


  private byte[] createType3Message(byte[] serverType2Buffer) {
    NtlmMessageBuffer buffer = new NtlmMessageBuffer(serverType2Buffer);

    // Signature
    if (!buffer.readAscii().equals("NTLMSSP")) {
      throw new CrmException2(0, "Could not process server's NTLM " +
          "authentication token: invalid signature.");
    }

    // Type
    int type = buffer.readInt();
    if (type != 2) {
      throw new CrmException2(0, "Could not process server's NTLM " +
          "authentication token: invalid message type.");
    }

    // Read target name info
    int targetLen = buffer.readShort();
    buffer.readShort();
    int targetOffset = buffer.readInt();
    String targetName = "";

    int flags = buffer.readInt();
    negotiatedFlags = flags;

    // Negotiate Unicode and OEM string encoding
    if ((flags & 0x00000001) == 0x00000001) {
      // Negotiate Unicode
      negotiatedFlags &= ~0x00000002;
      charset = "UTF-16LE";
    } else if ((flags & 0x00000002) == 0x00000002) {
      // Negotiate OEM
    } else {
      throw new CrmException2(0, "Could not process server's NTLM " +
          "authentication token: no charset negotiated.");
    }

    // Determine which version to use..
    if ((flags & 0x00080000) != 0x00080000 && (flags & 0x00000200) != 0x00000200) {
      throw new CrmException2(0, "Could not process server's NTLM " +
          "authentication token: no NTLM version negotiated.");
    }

    if ((flags & 0x00080000) != 0x00080000) {
      // Remove unused NTLM2 flag.
      negotiatedFlags &= ~0x00080000;
    }

    if ((flags & 0x00000004) == 0x00000004) {
      checkFieldBounds(serverType2Buffer, targetOffset, targetLen);
      byte[] nameBytes = buffer.readBytesAt(targetOffset, targetLen);
      targetName = decodeString(nameBytes, charset);

      negotiatedFlags |= 0x00800000;
    }

    byte[] serverChallenge = buffer.readBytes(8);
    buffer.readBytes(8);

    // NTLMv2 target info stuff
    byte[] targetInfoBytes = null;
    Vector targetInfoAvPairs = new Vector();

    if ((flags & 0x00800000) == 0x00800000) {
      int infoLen = buffer.readShort();
      buffer.readShort();
      int infoOffset = buffer.readInt();

      checkFieldBounds(serverType2Buffer, infoOffset, infoLen);
      targetInfoBytes = buffer.readBytesAt(infoOffset, infoLen);
      NtlmMessageBuffer targetInfoBuf = new NtlmMessageBuffer(targetInfoBytes);

      // The list ends with a pair whose id is 0; each pair takes at least 4 bytes.
      int maxAvPairs = targetInfoBytes.length / 4;
      AvPair avp = new AvPair(targetInfoBuf);
      while (avp.avId != 0) {
        targetInfoAvPairs.addElement(avp);
        if (targetInfoAvPairs.size() >= maxAvPairs) {
          throw new CrmException2(0, "Could not process server's NTLM " +
              "authentication token: invalid target info.");
        }
        avp = new AvPair(targetInfoBuf);
      }
    }

    if ((flags & 0x02000000) == 0x02000000) {
      // Skip the server's version block.
      buffer.readByte();
      buffer.readByte();

      buffer.readShort();

      buffer.readBytes(3);
      buffer.readByte();
    }

    // Create message 3
    NtlmMessageBuffer type3Buffer = new NtlmMessageBuffer();

    // Signature
    type3Buffer.writeAscii("NTLMSSP");

    // Type
    type3Buffer.writeInt(3);

    // Placeholders for the six security buffers, filled in below.
    type3Buffer.writeLong(0);
    type3Buffer.writeLong(0);
    type3Buffer.writeLong(0);
    type3Buffer.writeLong(0);
    type3Buffer.writeLong(0);
    type3Buffer.writeLong(0);

    // Write negotiated flags
    type3Buffer.writeInt(negotiatedFlags);

    writeVersion(type3Buffer);

    byte[] ntlmV1Bytes = computeNtlmHash();
    byte[] lmResponse = null;
    byte[] ntResponse = null;
    byte[] sessionBaseKey = null;
    byte[] encryptedRandomSessionKey = EMPTY_TOKEN;

    if (isSigningRequired()) {
      byte[] clientChallenge = CryptoUtil.randomBytes(8);
      byte[] key = hmacMd5(encodeString(username.toUpperCase() + domain,
          "UTF-16LE"), ntlmV1Bytes);

      byte[] challengeFromClient = null;
      if ((negotiatedFlags & 0x00800000) == 0x00800000) {
        lmResponse = new byte[] {};
      } else {
        lmResponse = buildNtlmv2Response(key, clientChallenge, serverChallenge);
      }

      byte[] channelBindingsHash = computeChannelBindings();

      if (channelBindingsHash != null) {
        targetInfoAvPairs.add(new AvPair(10, channelBindingsHash));
      }

      // Mark end
      targetInfoAvPairs.add(new AvPair());
      byte[] infoBytes = buildTargetInfo(targetInfoAvPairs, clientChallenge);
      challengeFromClient = infoBytes;
      ntResponse = buildNtlmv2Response(key, infoBytes, serverChallenge);

      if ((negotiatedFlags & 0x00000030) != 0) {
        byte[] encryptionKey = DigestUtil.xor(serverChallenge,
            challengeFromClient);
        encryptionKey = hmacMd5(encryptionKey, key);
        encryptionKey = hmacMd5(encryptionKey, key);
        sessionBaseKey = encryptionKey;

        if ((negotiatedFlags & 0x40000000) == 0x40000000) {
          // Generate and encrypt the random session key
          sessionBaseKey = CryptoUtil.randomBytes(16);
          encryptedRandomSessionKey = rc4Transform(encryptionKey, sessionBaseKey,
              0, sessionBaseKey.length);
        }
      }
    } else {
      if ((negotiatedFlags & 0x00080000) == 0x00080000) {
        // Compute MD5 Session Response
        byte[] clientChallenge = CryptoUtil.randomBytes(8);
        NtlmMessageBuffer buf = new NtlmMessageBuffer();
        buf.writeBytes(serverChallenge);
        buf.writeBytes(clientChallenge);
        byte[] md5SessionKey = md5Hash(buf.toByteArray());
        ntResponse = computeDesResponse(ntlmV1Bytes, md5SessionKey);

        lmResponse = new byte[24];
        System.arraycopy(clientChallenge, 0, lmResponse, 0, 8);

        // Pad with zeros.
        for (int i = 8; i < 24; i++) lmResponse[i] = 0;
      } else {
        ntResponse = computeDesResponse(ntlmV1Bytes, serverChallenge);
        if (useNtlmResponse) {
          lmResponse = ntResponse; // Use NT response as LM (if enabled).
        } else {
          byte[] ntlmV1Stuff = computeLmHash(password);
          lmResponse = computeDesResponse(ntlmV1Stuff, serverChallenge);
        }
      }

      if ((negotiatedFlags & 0x00000030) != 0) {
        byte[] ntlmUserSessionKey = md4Hash(ntlmV1Bytes);

        if ((negotiatedFlags & 0x00080000) == 0x00080000) {
          byte[] key0 = DigestUtil.xor(serverChallenge,
              DigestUtil.copyRange(lmResponse, 0, 8));
          byte[] keyExchangeKey = hmacMd5(key0, ntlmUserSessionKey);

          sessionBaseKey = CryptoUtil.randomBytes(16);
          // Encrypt the random session key with RC4.
          encryptedRandomSessionKey = rc4Transform(keyExchangeKey, sessionBaseKey,
              0, sessionBaseKey.length);
        } else {
          sessionBaseKey = computeNtlm2Response(ntlmUserSessionKey,
                                                lmResponse, serverChallenge);
        }
      }
    }

    //#
    //# Write domain
    //# Write username
    //# Write workstation
    //# Write LM response
    //# Write NTLM response
    //# Write session key
    //#
    if ((negotiatedFlags & 0x00000010) == 0x00000010) {
      clientSigningKey = deriveSigningKey(sessionBaseKey, "Client");
      serverSigningKey = deriveSigningKey(sessionBaseKey, "Server");
    }
    if ((negotiatedFlags & 0x00000020) == 0x00000020) {
      clientSealingKey = deriveSealingKey(sessionBaseKey, "Client");
      serverSealingKey = deriveSealingKey(sessionBaseKey, "Server");
    }

    writeStringField(type3Buffer, domain, charset, 28);
    writeStringField(type3Buffer, username, charset, 36);
    writeStringField(type3Buffer, workstation, charset, 44);
    writeBytesField(type3Buffer, lmResponse, 12);
    writeBytesField(type3Buffer, ntResponse, 20);
    writeBytesField(type3Buffer, encryptedRandomSessionKey, 52);

    return type3Buffer.toByteArray();
  }

  private static void checkFieldBounds(byte[] message, int offset, int length) {
    if (message == null || offset < 0 || length < 0 || offset > message.length - length) {
      throw new CrmException2(0, "Could not process server's NTLM " +
          "authentication token: invalid field bounds.");
    }
  }

  /**
   * Computes the MD5 channel bindings hash from the TLS server certificate,
   * or returns null when no certificate is set.
   */
  private byte[] computeChannelBindings() {
    if (tlsCertificate == null) {
      return null;
    }

    byte[] hash;
    try {
      Sha256Digest calculator = new Sha256Digest();
      calculator.reset();
      hash = calculator.digest(tlsCertificate.getEncoded());
    } catch (CryptoException cpe) {
      throw new CrmException2(cpe);
    }

    byte[] b1 = DigestUtil.toAsciiBytes("tls-server-end-point:");
    byte[] epPrefixed = new byte[b1.length + hash.length];
    System.arraycopy(b1, 0, epPrefixed, 0, b1.length);
    System.arraycopy(hash, 0, epPrefixed, b1.length, hash.length);

    ChannelBindings cb = new ChannelBindings();
    cb.applicationData = epPrefixed;

    byte[] cbHash = md5Hash(cb.toBytes());
    return cbHash;
  }

  /**
   * Build the bytes for the target info block (to go in the type 3 message).
   *
   * @param targetInfoAvPairs The list of ordered target info AV pairs.
   *
   * @param clientChallenge The random 8-byte client challenge.
   *
   * @return A byte array of the target info block.
   */
  private static byte[] buildTargetInfo(Vector targetInfoAvPairs, byte[] clientChallenge) {
      NtlmMessageBuffer buf = new NtlmMessageBuffer();

      byte signatureVersion = 0x01;
      byte highestSignatureVersionSupported = 0x01;
      buf.writeByte((int)signatureVersion);
      buf.writeByte((int)highestSignatureVersionSupported);
      buf.writeByte(0);
      buf.writeByte(0);
      buf.writeInt(0);
      // 100-nanosecond intervals since 1601-01-01
      long tks = (System.currentTimeMillis() + 11644473600000L) * 10000L;
      buf.writeLong(tks);
      buf.writeBytes(clientChallenge);
      buf.writeInt(0);

      if (targetInfoAvPairs != null) {
        for(int i=0; i<targetInfoAvPairs.size(); i++) {
          AvPair targetInfoPair = (AvPair)targetInfoAvPairs.get(i);
          buf.writeBytes(targetInfoPair.toBytes());
        }
      }
      buf.writeInt(0);

      return buf.toByteArray();
  }

  //////////////// Utility methods ///////////////////////////
  /**
   * A convenience method only used to encode a string given a codepage name.
   */
  private static byte[] encodeString(String value, String charset)
  {
    try {
      return value.getBytes(charset);
    } catch (UnsupportedEncodingException uee) {
      throw new CrmException2(uee, 0, "Could not get bytes for charset " +
          "\"" + charset + "\".");
    }
  }

  /**
   * A convenience method only used to decode a string given a codepage name.
   */
  private static String decodeString(byte[] data, String charset) {
    try {
      return new String(data, charset);
    } catch (UnsupportedEncodingException e) {
      throw new CrmException2(e, 0, "Could not get string for charset \"" +
          charset + "\".");
    }
  }

  /**
   * Computes the session key for NTLM v1: derived from the LM hash of the password
   * and the LM response when the corresponding flags are set, otherwise the given hash.
   *
   * @param ntlmHash The MD4 of the NTLM hash.
   * @param lmResponse The 24-byte LM response.
   * @param serverChallenge The server challenge.
   * @return The exchange key
   */
  private byte[] computeNtlm2Response(byte[] ntlmHash, byte[] lmResponse, byte[] serverChallenge) {

    byte[] exchangeKey = ntlmHash;
    byte[] masterKey = null;
    byte[] passwordBytes = null;
    passwordBytes = computeLmHash(password);

    if ((negotiatedFlags & 0x80) == 0x80) {
      byte[] sessionLm = DigestUtil.copyRange(passwordBytes, 0, 7);
      byte[] serverLm = DigestUtil.copyRange(lmResponse, 0, 8);

      byte[] key1 = new byte[8];
      desEncryptBlock(sessionLm, serverLm, key1, 0);
      byte[] key2 = new byte[8];
      byte[] partialLm = new byte[] {(byte)0xbd, (byte)0xbd, (byte)0xbd,
                                     (byte)0xbd};
      desEncryptBlock(DigestUtil.xor(sessionLm, partialLm), serverLm, key2, 0);
      masterKey = DigestUtil.xor(key1, key2);
    } else if ((negotiatedFlags & 0x400000) == 0x400000) {
      masterKey = DigestUtil.xor(DigestUtil.copyRange(passwordBytes, 0, 7),
          new byte[8]);
    }

    if (masterKey != null) exchangeKey = masterKey;

    return exchangeKey;
  }

  private byte[] deriveSigningKey(byte[] sessionBaseKey, String direction) {

    if (sessionBaseKey == null)
      return null;

    byte[] signKey = null;

    if ((negotiatedFlags & 0x00080000) == 0x00080000) {
      if (direction.toUpperCase().equals("CLIENT")) {
        byte[] xorBytes = DigestUtil.xor(sessionBaseKey,
            DigestUtil.toMagicBytes(clientSigningMagic));
        signKey = md5Hash(xorBytes);
      } else {
        byte[] xorBytes = DigestUtil.xor(sessionBaseKey,
            DigestUtil.toMagicBytes(serverSigningMagic));
        signKey = md5Hash(xorBytes);
      }
    }

    return signKey;
  }

  private byte[] deriveSealingKey(byte[] sessionBaseKey, String direction) {

    if (sessionBaseKey == null) {
      return null;
    }

    byte[] sealKey = null;

    if ((negotiatedFlags & 0x00080000) == 0x00080000) {
      // NTLM2
      byte[] keyEntropy = null;

      if ((negotiatedFlags & 0x20000000) == 0x20000000) {
        // 128-bit
        keyEntropy = sessionBaseKey;
      } else if ((negotiatedFlags & 0x80000000) == 0x80000000) {
        // 56-bit
        keyEntropy = DigestUtil.copyRange(sessionBaseKey, 0, 7);
      } else {
        // 40-bit
        keyEntropy = DigestUtil.copyRange(sessionBaseKey, 0, 5);
      }

      if (direction.toUpperCase().equals("CLIENT")) {
        byte[] xorBytes = DigestUtil.xor(keyEntropy,
            DigestUtil.toMagicBytes(clientSealingMagic));
        sealKey = md5Hash(xorBytes);
      } else {
        byte[] xorBytes = DigestUtil.xor(keyEntropy,
            DigestUtil.toMagicBytes(serverSealingMagic));
        sealKey = md5Hash(xorBytes);
      }
    } else if ((negotiatedFlags & 0x80000000) == 0x80000000) {
      // 56-bit
      sealKey = DigestUtil.copyRange(sessionBaseKey, 0, 8);
      sealKey[7] = (byte)0xa0;
    } else {
      // 40-bit
      sealKey = DigestUtil.copyRange(sessionBaseKey, 0, 8);
      sealKey[5] = (byte)0xe5;
      sealKey[6] = (byte)0x38;
      sealKey[7] = (byte)0xb0;
    }

    return sealKey;
  }

  /**
   * Computes the MD4 digest of the input.
   *
   * @param input the input data
   * @return the MD4 digest
   */
  private static byte[] md4Hash(byte[] input) {

    try {
      return new Md4Digest(). digest(input);
    } catch (CryptoException ce) {
      throw new CrmException2(ce, 0, "Could not create MD4 hash.");
    }
  }

  /**
   *  Computes the MD5 digest of the input.
   *
   *  @param input the input data
   *  @return the MD5 digest
   */
  private static byte[] md5Hash(byte[] input) {

    try {
      return new Md5Digest().digest(input);
    } catch (CryptoException ce) {
      throw new CrmException2(ce, 0, "Could not create MD5 hash.");
    }
  }

  /**
   * Used to RC4 transform the keys.
   */
  private byte[] rc4Transform(byte[] key, byte[] data, int offset, int length) {

    try {
      CipherSetup cipherSetup = new CipherSetup();
      cipherSetup.setKey(key);
      return cipherSetup.getEncryptCipher().processChunk(data, offset, length);
    } catch (Exception e) {
      throw new CrmException2(e);
    }
  }

  /**
   * Expands a 7-byte des key into 8-byte key with odd parity.
   */
  private static byte[] expandDesKey(byte[] key) {

    byte[] desKey = new byte[8];
    desKey[0] = (byte) (key[0] & 0xfe);
    desKey[1] = (byte) ((key[0] << 7 | ((key[1] & 0xff) >> 1)) & 0xfe);
    desKey[2] = (byte) ((key[1] << 6 | ((key[2] & 0xff) >> 2)) & 0xfe);
    desKey[3] = (byte) ((key[2] << 5 | ((key[3] & 0xff) >> 3)) & 0xfe);
    desKey[4] = (byte) ((key[3] << 4 | ((key[4] & 0xff) >> 4)) & 0xfe);
    desKey[5] = (byte) ((key[4] << 3 | ((key[5] & 0xff) >> 5)) & 0xfe);
    desKey[6] = (byte) ((key[5] << 2 | ((key[6] & 0xff) >> 6)) & 0xfe);
    desKey[7] = (byte) (key[6] << 1 & 0xfe);
    for (int i = 0; i < desKey.length; i++) {
      byte b = desKey[i];
      boolean needsParity = (((b >>> 7) ^ (b >>> 6) ^ (b >>> 5) ^ (b >>> 4)
          ^ (b >>> 3) ^ (b >>> 2) ^ (b >>> 1)) & 0x01) == 0;
      if (needsParity) {
        desKey[i] |= (byte) 0x01;
      }
    }

    return desKey;
  }

  /**
   * Encrypts an 8-byte block of data with a DES key.
   */
  private static void desEncryptBlock(byte[] key, byte[] data, byte[] resultBuffer, int resultOffset) {

    if (KeyLoader.isWeakKey(key) || KeyLoader.isSemiWeakKey(key)) {
      // Weak keys produce a zero block.
      for (int i = resultOffset; i < resultOffset + 8; i++) {
        resultBuffer[i] = 0;
      }
      return;
    }

    try {
      KeyLoader keyLoader = new KeyLoader();

      int cipherMode = 01;
      int cipherEngine = 02;
      CryptoUtil.setIterations(keyLoader, cipherMode);
      CryptoUtil.setKeySize(keyLoader, cipherEngine);
      CryptoUtil.setKeyBytes(keyLoader, key);
      keyLoader.getCipher().updateAndCopy(data, 0, 8, resultBuffer, resultOffset);
    } catch (Exception e) {
      throw new CrmException2(e, 0, "Could not DES-encrypt data.");
    }
  }

  /**
   * Encrypts 8 bytes of data with three DES keys taken from a 16-byte key.
   * Returns encrypted data 24-bytes in length.
   */
  private static byte[] computeDesResponse(byte[] key, byte[] data) {

    byte[] targetBytes = new byte[24];
    byte[] k1 = DigestUtil.copyRange(key, 0, 7);
    byte[] k2 = DigestUtil.copyRange(key, 7, 7);
    byte[] k3 = new byte[] {key[14], key[15], 0, 0, 0, 0, 0};

    desEncryptBlock(expandDesKey(k1), data, targetBytes, 0);
    desEncryptBlock(expandDesKey(k2), data, targetBytes, 8);
    desEncryptBlock(expandDesKey(k3), data, targetBytes, 0x10);

    return targetBytes;
  }

  /**
   * Converts a given string to uppercase.
   */
  private static String upcase(String text) {
    return text.toUpperCase();
  }

  // NT hash: MD4 of the UTF-16LE password.
  private byte[] computeNtlmHash() {
    return md4Hash(encodeString(password, "UTF-16LE"));
  }

  // LM hash: the uppercased password split into two 7-byte DES keys.
  private static byte[] computeLmHash(String password) {
    byte[] oemPasswordBytes = encodeString(password.toUpperCase(), "US-ASCII");
    byte[] keyBytes = new byte[7];
    byte[] deskeyBytes = new byte[7];
    int index = 0;
    for (index = 0; index < Math.min(7, oemPasswordBytes.length); index++) {
      keyBytes[index] = oemPasswordBytes[index];
    }
    for (; index < 7; index++) {
      keyBytes[index] = (byte)0;
    }
    for (index = 7; index < Math.min(14, oemPasswordBytes.length); index++) {
      deskeyBytes[index-7] = oemPasswordBytes[index];
    }
    for (; index < 14; index++) {
      deskeyBytes[index-7] = (byte)0;
    }

    byte[] result = new byte[16];
    desEncryptBlock(expandDesKey(keyBytes), lmHashKey, result, 0);
    desEncryptBlock(expandDesKey(deskeyBytes), lmHashKey, result, 8);
    return result;
  }


  /**
   * Computes the HMAC-MD5 of the data with the given key.
   *
   * @param data The data to authenticate.
   *
   * @param key The HMAC key.
   *
   * @return The HMAC.
   */
  private static byte[] hmacMd5(byte[] data, byte[] key) throws CrmException2 {

    try {
      return new HmacMd5(key).digest(data);
    } catch (CryptoException ce) {
      throw new CrmException2(ce);
    }
  }

  /**
   * Builds an NTLMv2 response: the HMAC-MD5 of the server challenge and the
   * info block, followed by the info block.
   *
   * @param key The NTLMv2 hash computed from the user's password, user name, and domain.
   *
   * @param infoBlock The info block sent by the client.
   *
   * @param serverChallenge The server challenge from the challenge message.
   *
   * @return The NTLM v2 Response.
   */
  private static byte[] buildNtlmv2Response(byte[] key, byte[] infoBlock, byte[] serverChallenge) {

    byte[] dataArr = new byte[serverChallenge.length + infoBlock.length];
    System.arraycopy(serverChallenge, 0, dataArr, 0, serverChallenge.length);
    System.arraycopy(infoBlock, 0, dataArr, serverChallenge.length, infoBlock.length);
    byte[] hmacValue = hmacMd5(dataArr, key);

    byte[] responseArr = new byte[hmacValue.length + infoBlock.length];
    System.arraycopy(hmacValue, 0, responseArr, 0, hmacValue.length);
    System.arraycopy(infoBlock, 0, responseArr, hmacValue.length, infoBlock.length);

    return responseArr;
  }

}
