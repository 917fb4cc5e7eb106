package ValviTec;

/*
 * Stand-in for the authentication in front of a CRM server, installed on the CRM stand-in's own
 * loopback listener: the web server's Windows authentication (NTLM, also inside Negotiate), Digest
 * (RFC 2617, MD5, qop auth) and Basic, and the sign-in token service (ADFS usernamemixed, the online
 * sign-in, the Live ID device registration) with the check of the signed security header that an
 * issued token's key makes, and the message security of a Windows-credential client (a WS-Trust
 * SPNEGO negotiation carrying NTLM that issues a security context token, then bodies encrypted and
 * signed under keys derived from it). It holds one user and password; requests that pass go on to
 * the CRM stand-in.
 */

import static ValviTec.CrmOrganizationServer.respond;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.digests.MD4Digest;

public class CrmAuthFront
{
   private final CrmOrganizationServer crm;
   private final String scheme;
   private final String user;
   private final String password;
   private final SecureRandom random = new SecureRandom();
   private final Map<String, byte[]> ntlmChallenges = new ConcurrentHashMap<String, byte[]>();
   private final Map<String, Boolean> nonces = new ConcurrentHashMap<String, Boolean>();
   private final Map<String, byte[]> tokenKeys = new ConcurrentHashMap<String, byte[]>();
   private final Map<String, byte[]> contextKeys = new ConcurrentHashMap<String, byte[]>();
   /** Every envelope posted to the front, as it came over the wire. */
   final java.util.List<String> received = new java.util.concurrent.CopyOnWriteArrayList<String>();

   /** scheme: ntlm, negotiate, digest, basic, token (a signed header from an issued token), or none. */
   public CrmAuthFront(CrmOrganizationServer crm, String scheme, String user, String password) {
      this.crm = crm;
      this.scheme = scheme.toLowerCase();
      this.user = user;
      this.password = password;
      crm.server.removeContext("/");
      crm.server.createContext("/", this::handle);
   }

   private void handle(HttpExchange ex) throws IOException {
      String path = ex.getRequestURI().getPath().toLowerCase();
      byte[] body = ex.getRequestBody().readAllBytes();
      ex.setStreams(new ByteArrayInputStream(body), null);
      String text = new String(body, StandardCharsets.UTF_8);
      received.add(text);
      if (path.endsWith("/ppsecure/deviceaddcredential.srf")) {
         addDevice(ex, text);
         return;
      }
      if (ex.getRequestMethod().equals("POST") && (path.endsWith(".srf") || path.contains("/adfs/") || path.contains("/sts"))) {
         issueToken(ex, text);
         return;
      }
      if (text.contains(SPNEGO)) {
         negotiate(ex, text);
         return;
      }
      if (text.contains("SecurityContextToken")) {
         secured(ex, path, text);
         return;
      }
      String auth = ex.getRequestHeaders().getFirst("Authorization");
      boolean passed;
      // Every GET passes without credentials here, unlike IIS with Windows, Digest or Basic
      // authentication, which challenges a GET for a protected resource just as it does a POST.
      if (ex.getRequestMethod().equals("GET") || scheme.equals("none")) {
         passed = true;
      }
      else if (scheme.equals("ntlm") || scheme.equals("negotiate")) {
         passed = ntlm(ex, auth);
      }
      else if (scheme.equals("digest")) {
         passed = digest(ex, auth);
      }
      else if (scheme.equals("basic")) {
         passed = ("Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8))).equals(auth);
         if (!passed) {
            ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"CRM\"");
         }
      }
      else {
         if (!signed(text)) {
            respond(ex, 500, "application/soap+xml; charset=utf-8", fault("An error occurred when verifying security for the message."));
            return;
         }
         passed = true;
      }
      if (passed) {
         crm.handle(ex);
      }
      else {
         respond(ex, 401, "text/html", "<html><body>401 - Unauthorized: Access is denied due to invalid credentials.</body></html>");
      }
   }

   // ---- NTLM (MS-NLMP): challenge per cookie, then the client's response checked with the password held

   private boolean ntlm(HttpExchange ex, String auth) {
      String mechanism = scheme.equals("ntlm") ? "NTLM" : "Negotiate";
      byte[] message = auth != null && auth.startsWith(mechanism + " ") ? Base64.getDecoder().decode(auth.substring(mechanism.length() + 1)) : null;
      if (message == null || message.length < 12) {
         ex.getResponseHeaders().add("WWW-Authenticate", mechanism);
         return false;
      }
      ByteBuffer in = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
      if (in.getInt(8) == 1) {
         byte[] challenge = new byte[8];
         random.nextBytes(challenge);
         String session = UUID.randomUUID().toString();
         ntlmChallenges.put(session, challenge);
         // The challenge is tied to a cookie, so any connection that returns the cookie can answer
         // it, whereas IIS binds an NTLM handshake to its TCP connection.
         ex.getResponseHeaders().add("Set-Cookie", "NtlmSession=" + session + "; Path=/; HttpOnly");
         ex.getResponseHeaders().add("WWW-Authenticate", mechanism + " " + Base64.getEncoder().encodeToString(type2(challenge, in.getInt(12))));
         return false;
      }
      String cookies = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
      Matcher m = Pattern.compile("NtlmSession=([^;\\s]+)").matcher(cookies);
      byte[] challenge = m.find() ? ntlmChallenges.remove(m.group(1)) : null;
      ex.getResponseHeaders().add("WWW-Authenticate", mechanism);
      if (challenge == null || in.getInt(8) != 3) {
         return false;
      }
      boolean ok = sessionKey(challenge, message) != null;
      if (ok) {
         ex.getResponseHeaders().remove("WWW-Authenticate");
      }
      return ok;
   }

   /**
    * The exported session key of an authenticate message when its response matches the challenge
    * and the password held (MS-NLMP 3.3: NTLM2 session response or NTLMv2, key exchange), else null.
    */
   private byte[] sessionKey(byte[] challenge, byte[] message) {
      try {
         int flags = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN).getInt(60);
         byte[] lm = field(message, 12), nt = field(message, 20);
         String domain = new String(field(message, 28), StandardCharsets.UTF_16LE);
         String name = new String(field(message, 36), StandardCharsets.UTF_16LE);
         // Only the account name is compared: a domain prefix on the held user is dropped, and the
         // domain the client sends is never matched against any account domain, unlike a domain
         // controller's check.
         String expectedName = user.contains("\\") ? user.substring(user.indexOf('\\') + 1) : user;
         if (!name.equalsIgnoreCase(expectedName)) {
            return null;
         }
         byte[] ntHash = md4(password.getBytes(StandardCharsets.UTF_16LE));
         byte[] exchangeKey;
         if (nt.length == 24) {
            byte[] data = challenge;
            if ((flags & 0x00080000) != 0) {
               MessageDigest md5 = MessageDigest.getInstance("MD5");
               md5.update(challenge);
               md5.update(lm, 0, 8);
               data = Arrays.copyOf(md5.digest(), 8);
            }
            if (!Arrays.equals(desl(ntHash, data), nt)) {
               return null;
            }
            exchangeKey = (flags & 0x00080000) != 0 ? hmacMd5(md4(ntHash), challenge, Arrays.copyOf(lm, 8)) : md4(ntHash);
         }
         else {
            byte[] key = hmacMd5(ntHash, (name.toUpperCase() + domain).getBytes(StandardCharsets.UTF_16LE));
            byte[] proof = hmacMd5(key, challenge, Arrays.copyOfRange(nt, 16, nt.length));
            if (!Arrays.equals(proof, Arrays.copyOf(nt, 16))) {
               return null;
            }
            exchangeKey = hmacMd5(key, proof);
         }
         if ((flags & 0x40000000) == 0) {
            return exchangeKey;
         }
         Cipher rc4 = Cipher.getInstance("ARCFOUR");
         rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(exchangeKey, "ARCFOUR"));
         return rc4.doFinal(field(message, 52));
      }
      catch (Exception e) {
         return null;
      }
   }

   /** A challenge: Unicode, NTLM, extended session security, target info (NetBIOS domain and computer). */
   private static byte[] type2(byte[] challenge, int requested) {
      byte[] dom = "CRM".getBytes(StandardCharsets.UTF_16LE);
      byte[] host = "STANDIN".getBytes(StandardCharsets.UTF_16LE);
      ByteBuffer info = ByteBuffer.allocate(12 + dom.length + host.length).order(ByteOrder.LITTLE_ENDIAN);
      info.putShort((short) 2).putShort((short) dom.length).put(dom).putShort((short) 1).putShort((short) host.length).put(host).putInt(0);
      ByteBuffer b = ByteBuffer.allocate(48 + info.capacity()).order(ByteOrder.LITTLE_ENDIAN);
      b.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2).putShort((short) 0).putShort((short) 0).putInt(48);
      b.putInt(0x00000001 | 0x00000200 | 0x00008000 | 0x00080000 | 0x00800000 | 0x20000000 | requested & (0x10 | 0x20 | 0x40000000)).put(challenge).putLong(0);
      b.putShort((short) info.capacity()).putShort((short) info.capacity()).putInt(48).put(info.array());
      return b.array();
   }

   /** The bytes of the security buffer at offset in an authenticate (type 3) message. */
   static byte[] field(byte[] message, int offset) {
      ByteBuffer b = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
      int at = b.getInt(offset + 4);
      return Arrays.copyOfRange(message, at, at + (b.getShort(offset) & 0xffff));
   }

   private static byte[] md4(byte[] data) {
      MD4Digest d = new MD4Digest();
      d.update(data, 0, data.length);
      byte[] out = new byte[16];
      d.doFinal(out, 0);
      return out;
   }

   static byte[] hmacMd5(byte[] key, byte[]... data) throws Exception {
      Mac mac = Mac.getInstance("HmacMD5");
      mac.init(new SecretKeySpec(key, "HmacMD5"));
      for (byte[] d : data) {
         mac.update(d);
      }
      return mac.doFinal();
   }

   /** DES of the 8 bytes under each 7-byte third of the 16-byte key padded with zeros. */
   private static byte[] desl(byte[] key16, byte[] data) throws Exception {
      byte[] k = Arrays.copyOf(key16, 21);
      byte[] out = new byte[24];
      for (int i = 0; i < 3; i++) {
         byte[] seven = Arrays.copyOfRange(k, i * 7, i * 7 + 7);
         byte[] des = new byte[8];
         long bits = 0;
         for (byte s : seven) {
            bits = bits << 8 | (s & 0xff);
         }
         for (int j = 0; j < 8; j++) {
            des[j] = (byte) ((bits >>> (49 - 7 * j)) << 1);
         }
         Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
         c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(des, "DES"));
         System.arraycopy(c.doFinal(data, 0, 8), 0, out, i * 8, 8);
      }
      return out;
   }

   // ---- Digest (RFC 2617): MD5, qop auth, one answer per nonce

   private boolean digest(HttpExchange ex, String auth) {
      try {
         if (auth != null && auth.startsWith("Digest ")) {
            Map<String, String> p = new ConcurrentHashMap<String, String>();
            Matcher m = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^,\\s]*)").matcher(auth.substring(7));
            while (m.find()) {
               p.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
            }
            String uri = ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
            // A nonce is dropped on its first use, even a failed one, and nc is never checked,
            // where RFC 2617 lets a client reuse a nonce with a rising nc; opaque and algorithm
            // are not read, so only plain MD5 works.
            if (nonces.remove(String.valueOf(p.get("nonce"))) != null && user.equals(p.get("username")) && uri.equals(p.get("uri"))) {
               String ha1 = md5Hex(user + ":CRM:" + password);
               String ha2 = md5Hex(ex.getRequestMethod() + ":" + uri);
               // The qop value is taken as sent and never required, so a client that leaves qop
               // out, as RFC 2617 allows for the older form, gets a digest that includes the text
               // null and fails.
               if (md5Hex(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2).equals(p.get("response"))) {
                  return true;
               }
            }
         }
      }
      catch (Exception e) {
         // answered with a new challenge below
      }
      byte[] n = new byte[16];
      random.nextBytes(n);
      String nonce = HexFormat.of().formatHex(n);
      nonces.put(nonce, Boolean.TRUE);
      ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"CRM\", qop=\"auth\", nonce=\"" + nonce + "\", opaque=\"" + UUID.randomUUID() + "\"");
      return false;
   }

   private static String md5Hex(String s) throws Exception {
      return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1)));
   }

   // ---- sign-in token service and the signed header

   private static String element(String xml, String localName) {
      Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + localName + "(?:\\s[^>]*)?>(.*?)</(?:[\\w.-]+:)?" + localName + ">", Pattern.DOTALL).matcher(xml);
      return m.find() ? m.group(1) : null;
   }

   /** Checks the user name and password of the username token, then issues a token with a new symmetric key. */
   private void issueToken(HttpExchange ex, String request) throws IOException {
      String name = element(request, "Username");
      String pass = element(request, "Password");
      if (name == null || !name.equalsIgnoreCase(user) || !password.equals(pass)) {
         respond(ex, 500, "application/soap+xml; charset=utf-8", fault("ID3242: The security token could not be authenticated or authorized."));
         return;
      }
      if (!current(request)) {
         respond(ex, 500, "application/soap+xml; charset=utf-8", fault("The security timestamp is invalid because its creation time is in the future or its expiration time is in the past."));
         return;
      }
      String id = "_" + UUID.randomUUID();
      byte[] key = new byte[32];
      random.nextBytes(key);
      tokenKeys.put(id, key);
      String trust = request.contains("http://schemas.xmlsoap.org/ws/2005/02/trust") ? "http://schemas.xmlsoap.org/ws/2005/02/trust" : "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
      respond(ex, 200, "application/soap+xml; charset=utf-8", "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>"
         + "<t:RequestSecurityTokenResponse xmlns:t=\"" + trust + "\"><t:RequestedSecurityToken><EncryptedData xmlns=\"http://www.w3.org/2001/04/xmlenc#\" Id=\"" + id + "\">"
         + "<CipherData><CipherValue>" + Base64.getEncoder().encodeToString((name + "|" + id).getBytes(StandardCharsets.UTF_8)) + "</CipherValue></CipherData></EncryptedData></t:RequestedSecurityToken>"
         + "<t:RequestedProofToken><t:BinarySecret>" + Base64.getEncoder().encodeToString(key) + "</t:BinarySecret></t:RequestedProofToken>"
         + "<t:RequestedAttachedReference><o:SecurityTokenReference xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"><o:KeyIdentifier>" + id
         + "</o:KeyIdentifier></o:SecurityTokenReference></t:RequestedAttachedReference></t:RequestSecurityTokenResponse></s:Body></s:Envelope>");
   }

   /** Created (UTC) not ahead of this clock and Expires not behind it, five minutes of skew allowed, as a token service checks. */
   private static boolean current(String request) {
      try {
         java.time.Instant now = java.time.Instant.now();
         return !java.time.Instant.parse(element(request, "Created")).isAfter(now.plusSeconds(300))
            && java.time.Instant.parse(element(request, "Expires")).isAfter(now.minusSeconds(300));
      }
      catch (RuntimeException e) {
         return false;
      }
   }

   /** Device registration: a member name with the "11" device prefix and a password are all it needs. */
   private void addDevice(HttpExchange ex, String request) throws IOException {
      String member = element(request, "Membername");
      String pass = element(request, "Password");
      // Any name with the prefix and any non-empty password succeed, and nothing is stored, so
      // each call returns a fresh random PUID where a real registration keeps the device.
      boolean ok = member != null && member.startsWith("11") && member.length() > 2 && pass != null && !pass.isEmpty();
      byte[] puid = new byte[8];
      random.nextBytes(puid);
      respond(ex, 200, "text/xml; charset=utf-8", ok ? "<DeviceAddResponse Success=\"true\"><success>true</success><puid>" + HexFormat.of().formatHex(puid).toUpperCase() + "</puid></DeviceAddResponse>"
         : "<DeviceAddResponse Success=\"false\"><error code=\"dc3\">The device name or password is not valid.</error></DeviceAddResponse>");
   }

   /** The timestamp's SHA-1 digest and the HMAC-SHA1 of the signed info under the key of the token named. */
   private boolean signed(String envelope) {
      try {
         Matcher ts = Pattern.compile("<u:Timestamp[ >].*?</u:Timestamp>", Pattern.DOTALL).matcher(envelope);
         Matcher si = Pattern.compile("<SignedInfo[ >].*?</SignedInfo>", Pattern.DOTALL).matcher(envelope);
         byte[] key = tokenKeys.get(String.valueOf(element(envelope, "KeyIdentifier")).trim());
         if (!ts.find() || !si.find() || key == null) {
            return false;
         }
         // The digest and the HMAC are taken over the raw text as sent, without the exclusive
         // canonicalization XML Signature applies, and the timestamp's times are not checked; only
         // a u: Timestamp and an unprefixed SignedInfo are found.
         String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(ts.group().getBytes(StandardCharsets.UTF_8)));
         Mac mac = Mac.getInstance("HmacSHA1");
         mac.init(new SecretKeySpec(key, "HmacSHA1"));
         String signature = Base64.getEncoder().encodeToString(mac.doFinal(si.group().getBytes(StandardCharsets.UTF_8)));
         return digest.equals(element(si.group(), "DigestValue")) && signature.equals(element(envelope, "SignatureValue"));
      }
      catch (Exception e) {
         return false;
      }
   }

   // ---- message security: WS-Trust SPNEGO (NTLM) negotiation of a WS-SecureConversation context

   static final String SPNEGO = "http://schemas.xmlsoap.org/ws/2005/02/trust/spnego";
   private static final String TRUST = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
   private static final String SC = "http://docs.oasis-open.org/ws-sx/ws-secureconversation/200512";
   private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
   private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

   /** A negotiate message gets a challenge; an authenticate message that checks gets the context token and its key, sealed under the NTLM session. */
   private void negotiate(HttpExchange ex, String text) throws IOException {
      Matcher c = Pattern.compile("Context=\"([^\"]*)\"").matcher(text);
      String context = c.find() ? c.group(1) : "";
      byte[] token = mechToken(Base64.getDecoder().decode(String.valueOf(element(text, "BinaryExchange")).trim()));
      ByteBuffer in = ByteBuffer.wrap(token).order(ByteOrder.LITTLE_ENDIAN);
      String type = "application/soap+xml; charset=utf-8";
      if (token.length >= 16 && in.getInt(8) == 1) {
         byte[] challenge = new byte[8];
         random.nextBytes(challenge);
         ntlmChallenges.put(context, challenge);
         respond(ex, 200, type, envelope("", "<t:RequestSecurityTokenResponse xmlns:t=\"" + TRUST + "\" Context=\"" + context + "\"><t:BinaryExchange ValueType=\"" + SPNEGO
            + "\" EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">"
            + Base64.getEncoder().encodeToString(der(0xa1, der(0x30, der(0xa0, new byte[] { 0x0a, 1, 1 }), der(0xa1, NTLM_OID), der(0xa2, der(0x04, type2(challenge, in.getInt(12)))))))
            + "</t:BinaryExchange></t:RequestSecurityTokenResponse>"));
         return;
      }
      byte[] challenge = ntlmChallenges.remove(context);
      byte[] session = challenge == null || token.length < 64 || in.getInt(8) != 3 ? null : sessionKey(challenge, token);
      if (session == null) {
         respond(ex, 500, type, fault("The request for security token could not be satisfied because authentication failed."));
         return;
      }
      byte[] key = new byte[32];
      random.nextBytes(key);
      String id = "urn:uuid:" + UUID.randomUUID();
      contextKeys.put(id, key);
      try {
         respond(ex, 200, type, envelope("", "<t:RequestSecurityTokenResponseCollection xmlns:t=\"" + TRUST + "\"><t:RequestSecurityTokenResponse Context=\"" + context + "\">"
            + "<t:TokenType>" + SC + "/sct</t:TokenType><t:RequestedSecurityToken><c:SecurityContextToken xmlns:c=\"" + SC + "\"><c:Identifier>" + id + "</c:Identifier></c:SecurityContextToken></t:RequestedSecurityToken>"
            + "<t:RequestedProofToken><e:EncryptedKey xmlns:e=\"http://www.w3.org/2001/04/xmlenc#\"><e:EncryptionMethod Algorithm=\"http://schemas.xmlsoap.org/2005/02/trust/spnego#GSS_Wrap\"></e:EncryptionMethod>"
            + "<e:CipherData><e:CipherValue>" + Base64.getEncoder().encodeToString(seal(session, key)) + "</e:CipherValue></e:CipherData></e:EncryptedKey></t:RequestedProofToken>"
            + "<t:BinaryExchange ValueType=\"" + SPNEGO + "\" EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">"
            + Base64.getEncoder().encodeToString(der(0xa1, der(0x30, der(0xa0, new byte[] { 0x0a, 1, 0 })))) + "</t:BinaryExchange>"
            + "<t:KeySize>256</t:KeySize></t:RequestSecurityTokenResponse></t:RequestSecurityTokenResponseCollection>"));
      }
      catch (Exception e) {
         respond(ex, 500, type, fault(String.valueOf(e.getMessage())));
      }
   }

   private static final byte[] NTLM_OID = { 0x06, 0x0a, 0x2b, 0x06, 0x01, 0x04, 0x01, (byte) 0x82, 0x37, 0x02, 0x02, 0x0a };

   /** The mechanism token of a SPNEGO NegTokenInit or NegTokenResp (RFC 4178 4.2): the OCTET STRING of field [2]; empty when absent. */
   private static byte[] mechToken(byte[] d) {
      int[] at = { 0 };
      if (d.length > 2 && d[0] == 0x60) {
         derLength(d, at);
         at[0] += 2 + d[at[0] + 1];
      }
      derLength(d, at);
      int end = derLength(d, at) + at[0];
      while (at[0] < end && end <= d.length) {
         int tag = d[at[0]] & 0xff;
         int length = derLength(d, at);
         if (tag == 0xa2) {
            int n = derLength(d, at);
            return Arrays.copyOfRange(d, at[0], at[0] + n);
         }
         at[0] += length;
      }
      return new byte[0];
   }

   /** Steps over the tag and length at at[0] and returns the length. */
   private static int derLength(byte[] d, int[] at) {
      int p = at[0] + 1;
      int length = d[p++] & 0xff;
      if (length > 0x80) {
         int n = length & 0x7f;
         for (length = 0; n > 0; n--) {
            length = length << 8 | d[p++] & 0xff;
         }
      }
      at[0] = p;
      return length;
   }

   private static byte[] der(int tag, byte[]... contents) {
      int length = 0;
      for (byte[] c : contents) {
         length += c.length;
      }
      ByteBuffer b = ByteBuffer.allocate(length + 4);
      b.put((byte) tag);
      if (length < 0x80) {
         b.put((byte) length);
      }
      else if (length < 0x100) {
         b.put((byte) 0x81).put((byte) length);
      }
      else {
         b.put((byte) 0x82).putShort((short) length);
      }
      for (byte[] c : contents) {
         b.put(c);
      }
      return Arrays.copyOf(b.array(), b.position());
   }

   /** MS-NLMP 3.4.3 sealing from server to client (extended session security, key exchange): signature, then the sealed data. */
   private static byte[] seal(byte[] session, byte[] data) throws Exception {
      byte[] sealKey = magicKey(session, "session key to server-to-client sealing key magic constant\0");
      byte[] signKey = magicKey(session, "session key to server-to-client signing key magic constant\0");
      Cipher rc4 = Cipher.getInstance("ARCFOUR");
      rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sealKey, "ARCFOUR"));
      byte[] sealed = rc4.update(data);
      byte[] checksum = rc4.update(Arrays.copyOf(hmacMd5(signKey, new byte[4], data), 8));
      ByteBuffer out = ByteBuffer.allocate(16 + sealed.length).order(ByteOrder.LITTLE_ENDIAN);
      return out.putInt(1).put(checksum).putInt(0).put(sealed).array();
   }

   private static byte[] magicKey(byte[] session, String magic) throws Exception {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(session);
      return md5.digest(magic.getBytes(StandardCharsets.US_ASCII));
   }

   /** A body secured under a context: signature checked, body decrypted and run by the CRM stand-in, the reply secured the same way. */
   private void secured(HttpExchange ex, String path, String text) throws IOException {
      String type = "application/soap+xml; charset=utf-8";
      byte[] key = contextKeys.get(String.valueOf(element(text, "Identifier")).trim());
      String plain = null;
      try {
         Matcher body = Pattern.compile("<(?:[\\w.-]+:)?Body\\s[^>]*>.*</(?:[\\w.-]+:)?Body>", Pattern.DOTALL).matcher(text);
         Matcher signedInfo = Pattern.compile("<SignedInfo[ >].*?</SignedInfo>", Pattern.DOTALL).matcher(text);
         if (key != null && body.find() && signedInfo.find()) {
            byte[] encKey = derivedKey(key, text, element(body.group(), "KeyInfo"));
            byte[] sigKey = derivedKey(key, text, element(element(text, "Signature"), "KeyInfo"));
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(sigKey, "HmacSHA1"));
            String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(body.group().getBytes(StandardCharsets.UTF_8)));
            if (digest.equals(element(signedInfo.group(), "DigestValue"))
                  && Base64.getEncoder().encodeToString(mac.doFinal(signedInfo.group().getBytes(StandardCharsets.UTF_8))).equals(element(text, "SignatureValue"))) {
               byte[] data = Base64.getDecoder().decode(element(body.group(), "CipherValue").trim());
               // The EncryptionMethod in the body is not read: AES-CBC under the 32-byte derived
               // key is always assumed, and the last decrypted byte alone sets how many bytes are
               // cut off the end.
               Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
               aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encKey, "AES"), new javax.crypto.spec.IvParameterSpec(data, 0, 16));
               byte[] clear = aes.doFinal(data, 16, data.length - 16);
               plain = new String(clear, 0, clear.length - clear[clear.length - 1], StandardCharsets.UTF_8);
            }
         }
      }
      catch (Exception e) {
         plain = null;
      }
      if (plain == null) {
         respond(ex, 500, type, fault("An error occurred when verifying security for the message."));
         return;
      }
      Object[] answer = crm.answer(path, ("<s:Envelope xmlns:s=\"" + CrmOrganizationServer.S12 + "\"><s:Body>" + plain + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8), false);
      if (answer == null) {
         respond(ex, 404, "text/plain", "No service at " + path);
         return;
      }
      try {
         respond(ex, (Integer) answer[0], type, secure(key, (String) answer[2]));
      }
      catch (Exception e) {
         respond(ex, 500, type, fault(String.valueOf(e.getMessage())));
      }
   }

   /** The key of the derived key token a KeyInfo names: P_SHA1 of the context key over the default label and the token's nonce. */
   private static byte[] derivedKey(byte[] key, String envelope, String keyInfo) throws Exception {
      Matcher ref = Pattern.compile("URI=\"#([^\"]+)\"").matcher(String.valueOf(keyInfo));
      Matcher token = Pattern.compile("<(?:[\\w.-]+:)?DerivedKeyToken\\s[^>]*Id=\"" + (ref.find() ? Pattern.quote(ref.group(1)) : "-") + "\".*?</(?:[\\w.-]+:)?DerivedKeyToken>", Pattern.DOTALL).matcher(envelope);
      if (!token.find()) {
         throw new IllegalArgumentException("no derived key token");
      }
      // The Length, Offset and Label of the derived key token are not read: the default label and
      // 32 bytes are always used, where WS-SecureConversation honours those elements when present.
      byte[] seed = ("WS-SecureConversationWS-SecureConversation").getBytes(StandardCharsets.US_ASCII);
      byte[] nonce = Base64.getDecoder().decode(element(token.group(), "Nonce").trim());
      seed = Arrays.copyOf(seed, seed.length + nonce.length);
      System.arraycopy(nonce, 0, seed, seed.length - nonce.length, nonce.length);
      byte[] a = seed, out = new byte[0];
      while (out.length < 32) {
         a = hmacSha1(key, a);
         byte[] block = hmacSha1(key, a, seed);
         out = Arrays.copyOf(out, out.length + block.length);
         System.arraycopy(block, 0, out, out.length - block.length, block.length);
      }
      return Arrays.copyOf(out, 32);
   }

   private static byte[] hmacSha1(byte[] key, byte[]... data) throws Exception {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(key, "HmacSHA1"));
      for (byte[] d : data) {
         mac.update(d);
      }
      return mac.doFinal();
   }

   /** The reply envelope: the body content encrypted under one derived key, the encrypted body signed under another. */
   private static String secure(byte[] key, String content) throws Exception {
      String[] nonces = new String[2];
      for (int i = 0; i < 2; i++) {
         byte[] n = new byte[16];
         new SecureRandom().nextBytes(n);
         nonces[i] = Base64.getEncoder().encodeToString(n);
      }
      String tokens = "";
      for (int i = 0; i < 2; i++) {
         tokens += "<c:DerivedKeyToken u:Id=\"_dk" + i + "\" xmlns:c=\"" + SC + "\"><o:SecurityTokenReference><o:Reference URI=\"#_sct\"></o:Reference></o:SecurityTokenReference><c:Nonce>" + nonces[i] + "</c:Nonce></c:DerivedKeyToken>";
      }
      byte[] iv = new byte[16];
      new SecureRandom().nextBytes(iv);
      Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
      aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derivedKey(key, tokens, "URI=\"#_dk0\""), "AES"), new javax.crypto.spec.IvParameterSpec(iv));
      byte[] sealed = aes.doFinal(content.getBytes(StandardCharsets.UTF_8));
      byte[] data = Arrays.copyOf(iv, 16 + sealed.length);
      System.arraycopy(sealed, 0, data, 16, sealed.length);
      String body = "<s:Body xmlns:s=\"" + CrmOrganizationServer.S12 + "\" xmlns:u=\"" + WSU + "\" u:Id=\"_1\"><e:EncryptedData xmlns:e=\"http://www.w3.org/2001/04/xmlenc#\">"
         + "<KeyInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><o:SecurityTokenReference xmlns:o=\"" + WSSE + "\"><o:Reference URI=\"#_dk0\"></o:Reference></o:SecurityTokenReference></KeyInfo>"
         + "<e:CipherData><e:CipherValue>" + Base64.getEncoder().encodeToString(data) + "</e:CipherValue></e:CipherData></e:EncryptedData></s:Body>";
      // This SignedInfo has no CanonicalizationMethod or SignatureMethod, which XML Signature
      // requires, and the reply carries no timestamp.
      String signedInfo = "<SignedInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><Reference URI=\"#_1\"><DigestValue>"
         + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(body.getBytes(StandardCharsets.UTF_8))) + "</DigestValue></Reference></SignedInfo>";
      String signature = Base64.getEncoder().encodeToString(hmacSha1(derivedKey(key, tokens, "URI=\"#_dk1\""), signedInfo.getBytes(StandardCharsets.UTF_8)));
      return "<s:Envelope xmlns:s=\"" + CrmOrganizationServer.S12 + "\" xmlns:u=\"" + WSU + "\"><s:Header><o:Security xmlns:o=\"" + WSSE + "\">" + tokens
         + "<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\">" + signedInfo + "<SignatureValue>" + signature + "</SignatureValue>"
         + "<KeyInfo><o:SecurityTokenReference><o:Reference URI=\"#_dk1\"></o:Reference></o:SecurityTokenReference></KeyInfo></Signature></o:Security></s:Header>" + body + "</s:Envelope>";
   }

   private static String envelope(String header, String body) {
      return "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Header>" + header + "</s:Header><s:Body>" + body + "</s:Body></s:Envelope>";
   }

   private static String fault(String reason) {
      return "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body><s:Fault><s:Code><s:Value>s:Sender</s:Value></s:Code>"
         + "<s:Reason><s:Text xml:lang=\"en-US\">" + reason + "</s:Text></s:Reason></s:Fault></s:Body></s:Envelope>";
   }
}
