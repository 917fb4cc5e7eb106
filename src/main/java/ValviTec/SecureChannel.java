/*
 * Sends one request over a security context it negotiates itself. buildRequest first calls
 * negotiate, which posts two plain WS-Trust envelopes and leaves contextId and contextKey set;
 * secure then builds the encrypted and signed envelope from them. unwrapResponse relies on the
 * same contextKey, so it has to be called on the instance that built the request, and before
 * negotiation it returns every reply unchanged. derive is the one key derivation that both
 * directions share.
 */
package ValviTec;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The channel for organisation requests sent with Windows credentials (message security).
 * buildRequest first negotiates a security context with the service by WS-Trust 1.3: a
 * RequestSecurityToken for a WS-SecureConversation context token whose BinaryExchange carries a
 * SPNEGO NegTokenInit with NtlmAuthenticator's negotiate message, then a RequestSecurityTokenResponse
 * whose NegTokenResp carries its authenticate message for the challenge the service sent back (no
 * mechListMIC: NTLM is the only mechanism offered). The service answers with the
 * context token and its key, sealed (GSS_Wrap) under the NTLM session, which NtlmAuthenticator
 * unwraps. The request body then goes encrypted (AES-256-CBC) and signed (HMAC-SHA1 over the
 * encrypted body as sent) with two keys derived from the context key (WS-SecureConversation
 * DerivedKeyToken, P_SHA1, default label); replies are checked and decrypted the same way.
 */
public class SecureChannel implements SecurityContext
{
   /**
    * Namespace URIs written into the envelopes; NTLM is the mechanism OID offered inside the
    * SPNEGO token.
    */
   private static final String S12 = "http://www.w3.org/2003/05/soap-envelope";
   private static final String WSA = "http://www.w3.org/2005/08/addressing";
   private static final String TRUST = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
   private static final String SC = "http://docs.oasis-open.org/ws-sx/ws-secureconversation/200512";
   private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
   private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
   private static final String NTLM = "1.3.6.1.4.1.311.2.2.10";
   private static final String SPNEGO = "http://schemas.xmlsoap.org/ws/2005/02/trust/spnego";
   private static final String BASE64 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";
   /**
    * The default label is the literal text twice over, in ASCII, and together with a nonce it
    * forms the P_SHA1 seed.
    */
   private static final byte[] LABEL = "WS-SecureConversationWS-SecureConversation".getBytes(StandardCharsets.US_ASCII);
   /**
    * One generator supplies every nonce and IV.
    */
   private static final SecureRandom random = new SecureRandom();

   private final String user;
   private final String password;
   private final String domain;
   private final String url;
   private final String action;
   private final String body;
   private final boolean secureTransport;
   /**
    * Both stay null until negotiate succeeds; unwrapResponse treats a null key as having no
    * security context.
    */
   private String contextId;
   private byte[] contextKey;

   public SecureChannel(String user, String password, String domain, String url, String action, String body, boolean secureTransport) {
      this.user = user;
      this.password = password;
      this.domain = domain;
      this.url = url;
      this.action = action;
      this.body = body;
      this.secureTransport = secureTransport;
   }

   /**
    * Negotiates the context, then returns the envelope whose body is the request body given to the
    * constructor (from soap:Body to the envelope's end, as the operations' templates are), encrypted.
    */
   public String buildRequest() throws ConnectorException {
      negotiate();
      // The pattern accepts any prefix and attributes, and the greedy group 3 runs to the last
      // closing Body; when there is no Body element, the whole text is encrypted.
      Matcher m = Pattern.compile("<([\\w.-]+:)?Body(\\s[^>]*)?>(.*)</([\\w.-]+:)?Body>", Pattern.DOTALL).matcher(body);
      return secure(action, m.find() ? m.group(3) : body);
   }

   private void negotiate() throws ConnectorException {
      NtlmAuthenticator ntlm = new NtlmAuthenticator(false, true, true);
      ntlm.setSealingRequired(true);
      // The same Context value goes on both negotiation messages so that the service can tie the
      // second to the first.
      String context = "uuid-" + UUID.randomUUID();
      // The first call, with empty input, yields the negotiate message, and the host part of the
      // URL is passed as the target.
      byte[] token = ntlm.authenticate("Negotiate", user, domain, password, java.net.URI.create(url).getHost(), new byte[0], null);
      // SPNEGO (RFC 4178): a NegTokenInit offering NTLM alone with its first token, then NegTokenResp.
      token = der(0x60, der(0x06, DigestUtil.toOidBytes("1.3.6.1.5.5.2")), der(0xa0, der(0x30,
         der(0xa0, der(0x30, der(0x06, DigestUtil.toOidBytes(NTLM)))), der(0xa2, der(0x04, token)))));
      // First leg: the service's reply carries its challenge in BinaryExchange.
      String reply = post(TRUST + "/RST/Issue", "<t:RequestSecurityToken xmlns:t=\"" + TRUST + "\" Context=\"" + context + "\">"
         + "<t:TokenType>" + SC + "/sct</t:TokenType><t:RequestType>" + TRUST + "/Issue</t:RequestType><t:KeySize>256</t:KeySize>"
         + binaryExchange(token) + "</t:RequestSecurityToken>");
      // A second call on the same authenticator turns that challenge into the authenticate
      // message.
      token = ntlm.authenticate("Negotiate", user, domain, password, java.net.URI.create(url).getHost(), responseToken(element(reply, "BinaryExchange")), null);
      // NegTokenResp [1] holding a SEQUENCE with only responseToken [2].
      reply = post(TRUST + "/RSTR/Issue", "<t:RequestSecurityTokenResponse xmlns:t=\"" + TRUST + "\" Context=\"" + context + "\">"
         + binaryExchange(der(0xa1, der(0x30, der(0xa2, der(0x04, token))))) + "</t:RequestSecurityTokenResponse>");
      // Both values are the first matches anywhere in the reply; if either is missing, negotiation
      // ends with a CoreException fault.
      contextId = element(reply, "Identifier");
      String proof = element(element(reply, "RequestedProofToken"), "CipherValue");
      if (contextId == null || proof == null) {
         throw CrmFaultFactory.formatTagged("CoreException", "The security context token could not be read from the response.");
      }
      // The proof key arrives sealed under the NTLM session, so the authenticator that completed
      // the exchange is the one that unseals it.
      contextKey = ntlm.unwrapMessage(Base64.getDecoder().decode(proof.trim()), 0, new boolean[1]);
   }

   /**
    * Builds one DER element from the concatenated contents; for example der(0x04, {1, 2}) gives 04
    * 02 01 02, with the header written by DerStream.writeHeader.
    */
   private static byte[] der(int tag, byte[]... contents) {
      ByteArrayOutputStream inner = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
      for (byte[] c : contents) {
         inner.writeBytes(c);
      }
      DerStream.writeHeader(out, tag, inner.size());
      out.writeBytes(inner.toByteArray());
      return out.toByteArray();
   }

   /** The mechanism's token in the service's NegTokenResp: the OCTET STRING of its field [2]. */
   private static byte[] responseToken(String binaryExchange) throws ConnectorException {
      try {
         // The outer reader takes the contents of the [1] wrapper, the inner one enters its
         // SEQUENCE, and up to four fields are scanned for [2], whose OCTET STRING contents are
         // returned.
         DerReader resp = new DerReader(new DerReader(Base64.getDecoder().decode(String.valueOf(binaryExchange).trim())).readBytes());
         resp.enterSequence();
         for (int field = 0; field < 4; field++) {
            byte[] contents = resp.readBytes();
            if (resp.tag() == 0xa2) {
               return new DerReader(contents).readBytes();
            }
         }
      }
      catch (CryptoException | IllegalArgumentException e) {
         // reported below
      }
      // A missing element, bad Base64 and malformed DER all end in this same fault.
      throw CrmFaultFactory.formatTagged("CoreException", "The service's negotiation token could not be read.");
   }

   private static String binaryExchange(byte[] token) {
      return "<t:BinaryExchange ValueType=\"" + SPNEGO + "\" EncodingType=\"" + BASE64 + "\">" + Base64.getEncoder().encodeToString(token) + "</t:BinaryExchange>";
   }

   /**
    * Negotiation envelopes carry only addressing headers, with no encryption and no signature.
    */
   private String post(String trustAction, String rst) throws ConnectorException {
      return CrmConnection.postEnvelope(new AttributeMetadata(), this, url, "<s:Envelope xmlns:s=\"" + S12 + "\" xmlns:a=\"" + WSA + "\"><s:Header>"
         + addressing(trustAction) + "</s:Header><s:Body>" + rst + "</s:Body></s:Envelope>");
   }

   /**
    * Each call creates a new MessageID; the action and the URL are XML-escaped.
    */
   private String addressing(String soapAction) {
      return "<a:Action s:mustUnderstand=\"1\">" + StringUtil.escapeXml(soapAction) + "</a:Action>"
         + "<a:MessageID>urn:uuid:" + UUID.randomUUID() + "</a:MessageID>"
         + "<a:To s:mustUnderstand=\"1\">" + StringUtil.escapeXml(url) + "</a:To>";
   }

   /** An envelope with the context token, two derived keys and the body encrypted under one and signed under the other. */
   private String secure(String soapAction, String content) throws ConnectorException {
      try {
         // Separate random nonces give separate encryption and signing keys from the one context
         // key.
         byte[] encNonce = new byte[16], sigNonce = new byte[16], iv = new byte[16];
         random.nextBytes(encNonce);
         random.nextBytes(sigNonce);
         random.nextBytes(iv);
         Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
         // derive returns 32 bytes, so this is AES-256.
         aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derive(contextKey, encNonce), "AES"), new IvParameterSpec(iv));
         byte[] sealed = aes.doFinal(content.getBytes(StandardCharsets.UTF_8));
         // The IV is sent as the first 16 bytes of CipherValue; the signature Reference points at
         // the body's u:Id _1, and its KeyInfo names _dk1, the encryption key.
         String bodyXml = "<s:Body xmlns:s=\"" + S12 + "\" xmlns:u=\"" + WSU + "\" u:Id=\"_1\">"
            + "<e:EncryptedData xmlns:e=\"http://www.w3.org/2001/04/xmlenc#\" Type=\"http://www.w3.org/2001/04/xmlenc#Content\">"
            + "<e:EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#aes256-cbc\"></e:EncryptionMethod>"
            + "<KeyInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><o:SecurityTokenReference xmlns:o=\"" + WSSE + "\"><o:Reference URI=\"#_dk1\"></o:Reference></o:SecurityTokenReference></KeyInfo>"
            + "<e:CipherData><e:CipherValue>" + Base64.getEncoder().encodeToString(concat(iv, sealed)) + "</e:CipherValue></e:CipherData></e:EncryptedData></s:Body>";
         // DigestValue is the SHA-1 of bodyXml exactly as it is later written into the envelope;
         // nothing is canonicalised here, so bodyXml must not change after this point.
         String signedInfo = "<SignedInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\">"
            + "<CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"></CanonicalizationMethod>"
            + "<SignatureMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#hmac-sha1\"></SignatureMethod>"
            + "<Reference URI=\"#_1\"><Transforms><Transform Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"></Transform></Transforms>"
            + "<DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"></DigestMethod>"
            + "<DigestValue>" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(bodyXml.getBytes(StandardCharsets.UTF_8))) + "</DigestValue>"
            + "</Reference></SignedInfo>";
         Mac mac = Mac.getInstance("HmacSHA1");
         mac.init(new SecretKeySpec(derive(contextKey, sigNonce), "HmacSHA1"));
         // The HMAC covers the SignedInfo text exactly as it is inserted into Signature, under the
         // key announced as _dk2.
         String signature = Base64.getEncoder().encodeToString(mac.doFinal(signedInfo.getBytes(StandardCharsets.UTF_8)));
         return "<s:Envelope xmlns:s=\"" + S12 + "\" xmlns:a=\"" + WSA + "\" xmlns:u=\"" + WSU + "\"><s:Header>" + addressing(soapAction)
            + "<o:Security s:mustUnderstand=\"1\" xmlns:o=\"" + WSSE + "\" xmlns:c=\"" + SC + "\">"
            + "<c:SecurityContextToken u:Id=\"_sct\"><c:Identifier>" + StringUtil.escapeXml(contextId) + "</c:Identifier></c:SecurityContextToken>"
            + derivedKey("_dk1", encNonce) + derivedKey("_dk2", sigNonce)
            + "<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\">" + signedInfo + "<SignatureValue>" + signature + "</SignatureValue>"
            + "<KeyInfo><o:SecurityTokenReference><o:Reference URI=\"#_dk2\"></o:Reference></o:SecurityTokenReference></KeyInfo></Signature>"
            + "</o:Security></s:Header>" + bodyXml + "</s:Envelope>";
      }
      catch (java.security.GeneralSecurityException e) {
         throw CrmFaultFactory.formatTagged("CoreException", "The message could not be encrypted: {0}", e.getMessage());
      }
   }

   /**
    * Offset 0 and Length 32 match the 32 bytes derive produces from this nonce.
    */
   private static String derivedKey(String id, byte[] nonce) {
      return "<c:DerivedKeyToken u:Id=\"" + id + "\"><o:SecurityTokenReference><o:Reference URI=\"#_sct\" ValueType=\"" + SC + "/sct\"></o:Reference></o:SecurityTokenReference>"
         + "<c:Offset>0</c:Offset><c:Length>32</c:Length><c:Nonce>" + Base64.getEncoder().encodeToString(nonce) + "</c:Nonce></c:DerivedKeyToken>";
   }

   /** P_SHA1 of the context key over the default label and the nonce, 32 bytes (WS-SecureConversation 1.3, 7). */
   static byte[] derive(byte[] secret, byte[] nonce) throws java.security.GeneralSecurityException {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(secret, "HmacSHA1"));
      byte[] seed = concat(LABEL, nonce), a = seed;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Each round computes A(i) as the HMAC of A(i-1), starting from the seed, then appends the
      // HMAC of A(i) followed by the seed; two rounds give 40 bytes, trimmed to 32.
      while (out.size() < 32) {
         a = mac.doFinal(a);
         mac.update(a);
         out.writeBytes(mac.doFinal(seed));
      }
      return Arrays.copyOf(out.toByteArray(), 32);
   }

   private static byte[] concat(byte[] a, byte[] b) {
      byte[] out = Arrays.copyOf(a, a.length + b.length);
      System.arraycopy(b, 0, out, a.length, b.length);
      return out;
   }

   /**
    * Returns the text of the first element with that local name under any prefix, or null; a null
    * input is searched as empty, so chained calls give null instead of throwing. localName goes
    * into the pattern unescaped.
    */
   private static String element(String xml, String localName) {
      Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + localName + "(?:\\s[^>]*)?>(.*?)</(?:[\\w.-]+:)?" + localName + ">", Pattern.DOTALL).matcher(xml == null ? "" : xml);
      return m.find() ? m.group(1) : null;
   }

   /**
    * The fragment id of the first URI="#..." attribute, or null.
    */
   private static String reference(String keyInfo) {
      Matcher m = Pattern.compile("URI=\"#([^\"]+)\"").matcher(keyInfo == null ? "" : keyInfo);
      return m.find() ? m.group(1) : null;
   }

   public String decryptResponse(String response) {
      return unwrapResponse(response);
   }

   /**
    * A reply secured under the context: its signature is checked and its body decrypted, and the
    * envelope comes back with the body in clear. Any other reply is returned as it is.
    */
   public String unwrapResponse(String response) {
      // Only a Body start tag with attributes matches, as a body carrying u:Id does; a reply with
      // a bare <s:Body> is returned unchanged.
      Matcher bodyXml = Pattern.compile("<([\\w.-]+:)?Body\\s[^>]*>.*</([\\w.-]+:)?Body>", Pattern.DOTALL).matcher(response);
      if (contextKey == null || !bodyXml.find() || element(bodyXml.group(), "CipherValue") == null) {
         return response;
      }
      try {
         Matcher signedInfo = Pattern.compile("<SignedInfo[ >].*?</SignedInfo>", Pattern.DOTALL).matcher(response);
         Map<String, byte[]> keys = new HashMap<String, byte[]>();
         // Every DerivedKeyToken in the reply is keyed by its Id attribute and derived from its
         // own Nonce, so the body and the signature can each name the key they used.
         Matcher dk = Pattern.compile("<(?:[\\w.-]+:)?DerivedKeyToken\\s[^>]*Id=\"([^\"]+)\".*?</(?:[\\w.-]+:)?DerivedKeyToken>", Pattern.DOTALL).matcher(response);
         while (dk.find()) {
            keys.put(dk.group(1), derive(contextKey, Base64.getDecoder().decode(element(dk.group(), "Nonce").trim())));
         }
         // The encryption key is the one the body's KeyInfo references, and the signing key the
         // one the Signature's KeyInfo references; if either is missing, the reply counts as
         // unsigned.
         byte[] encKey = keys.get(reference(element(bodyXml.group(), "KeyInfo")));
         byte[] sigKey = keys.get(reference(element(element(response, "Signature"), "KeyInfo")));
         if (!signedInfo.find() || encKey == null || sigKey == null) {
            throw new java.security.SignatureException("the reply is not signed");
         }
         Mac mac = Mac.getInstance("HmacSHA1");
         mac.init(new SecretKeySpec(sigKey, "HmacSHA1"));
         // Both checks compare Base64 text: first the SHA-1 of the Body element as received
         // against DigestValue, then the HMAC of SignedInfo as received against SignatureValue.
         String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(bodyXml.group().getBytes(StandardCharsets.UTF_8)));
         if (!digest.equals(element(signedInfo.group(), "DigestValue"))
               || !Base64.getEncoder().encodeToString(mac.doFinal(signedInfo.group().getBytes(StandardCharsets.UTF_8))).equals(element(response, "SignatureValue"))) {
            throw new java.security.SignatureException("the reply's signature does not match");
         }
         byte[] data = Base64.getDecoder().decode(element(bodyXml.group(), "CipherValue").trim());
         // The padding is removed by hand below rather than by the cipher; the first 16 bytes of
         // CipherValue are the IV.
         Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
         aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encKey, "AES"), new IvParameterSpec(data, 0, 16));
         byte[] plain = aes.doFinal(data, 16, data.length - 16);
         // The last plaintext byte counts the padding bytes to drop, so a final 4 removes four
         // bytes; the rebuilt envelope has no header.
         return "<s:Envelope xmlns:s=\"" + S12 + "\"><s:Body>" + new String(plain, 0, plain.length - plain[plain.length - 1], StandardCharsets.UTF_8) + "</s:Body></s:Envelope>";
      }
      catch (java.security.GeneralSecurityException | RuntimeException e) {
         // Missing elements surface as runtime errors and end in this one fault together with
         // signature and cipher errors.
         throw CrmFaultFactory.formatTagged("CoreException", "The secured response could not be read: {0}", e.getMessage());
      }
   }
}
