package ValviTec;

/*
 * Stand-in for the authentication in front of a CRM server, installed on the CRM stand-in's own
 * loopback listener: the web server's Windows authentication (NTLM, also inside Negotiate), Digest
 * (RFC 2617, MD5, qop auth) and Basic, and the sign-in token service (ADFS usernamemixed, the online
 * sign-in, the Live ID device registration) with the check of the signed security header that an
 * issued token's key makes. It holds one user and password; requests that pass go on to the CRM
 * stand-in.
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
      if (path.endsWith("/ppsecure/deviceaddcredential.srf")) {
         addDevice(ex, text);
         return;
      }
      if (ex.getRequestMethod().equals("POST") && (path.endsWith(".srf") || path.contains("/adfs/") || path.contains("/sts"))) {
         issueToken(ex, text);
         return;
      }
      String auth = ex.getRequestHeaders().getFirst("Authorization");
      boolean passed;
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
         ex.getResponseHeaders().add("Set-Cookie", "NtlmSession=" + session + "; Path=/; HttpOnly");
         ex.getResponseHeaders().add("WWW-Authenticate", mechanism + " " + Base64.getEncoder().encodeToString(type2(challenge)));
         return false;
      }
      String cookies = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
      Matcher m = Pattern.compile("NtlmSession=([^;\\s]+)").matcher(cookies);
      byte[] challenge = m.find() ? ntlmChallenges.remove(m.group(1)) : null;
      ex.getResponseHeaders().add("WWW-Authenticate", mechanism);
      if (challenge == null || in.getInt(8) != 3) {
         return false;
      }
      try {
         byte[] lm = field(message, 12), nt = field(message, 20);
         String domain = new String(field(message, 28), StandardCharsets.UTF_16LE);
         String name = new String(field(message, 36), StandardCharsets.UTF_16LE);
         String expectedName = user.contains("\\") ? user.substring(user.indexOf('\\') + 1) : user;
         if (!name.equalsIgnoreCase(expectedName)) {
            return false;
         }
         byte[] ntHash = md4(password.getBytes(StandardCharsets.UTF_16LE));
         boolean ok;
         if (nt.length == 24) {
            byte[] data = challenge;
            if ((in.getInt(60) & 0x00080000) != 0) {
               MessageDigest md5 = MessageDigest.getInstance("MD5");
               md5.update(challenge);
               md5.update(lm, 0, 8);
               data = Arrays.copyOf(md5.digest(), 8);
            }
            ok = Arrays.equals(desl(ntHash, data), nt);
         }
         else {
            byte[] key = hmacMd5(ntHash, (name.toUpperCase() + domain).getBytes(StandardCharsets.UTF_16LE));
            byte[] proof = hmacMd5(key, challenge, Arrays.copyOfRange(nt, 16, nt.length));
            ok = Arrays.equals(proof, Arrays.copyOf(nt, 16));
         }
         if (ok) {
            ex.getResponseHeaders().remove("WWW-Authenticate");
         }
         return ok;
      }
      catch (Exception e) {
         return false;
      }
   }

   /** A challenge: Unicode, NTLM, extended session security, target info (NetBIOS domain and computer). */
   private static byte[] type2(byte[] challenge) {
      byte[] dom = "CRM".getBytes(StandardCharsets.UTF_16LE);
      byte[] host = "STANDIN".getBytes(StandardCharsets.UTF_16LE);
      ByteBuffer info = ByteBuffer.allocate(12 + dom.length + host.length).order(ByteOrder.LITTLE_ENDIAN);
      info.putShort((short) 2).putShort((short) dom.length).put(dom).putShort((short) 1).putShort((short) host.length).put(host).putInt(0);
      ByteBuffer b = ByteBuffer.allocate(48 + info.capacity()).order(ByteOrder.LITTLE_ENDIAN);
      b.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2).putShort((short) 0).putShort((short) 0).putInt(48);
      b.putInt(0x00000001 | 0x00000200 | 0x00008000 | 0x00080000 | 0x00800000 | 0x20000000).put(challenge).putLong(0);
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
            if (nonces.remove(String.valueOf(p.get("nonce"))) != null && user.equals(p.get("username")) && uri.equals(p.get("uri"))) {
               String ha1 = md5Hex(user + ":CRM:" + password);
               String ha2 = md5Hex(ex.getRequestMethod() + ":" + uri);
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

   /** Device registration: a member name with the "11" device prefix and a password are all it needs. */
   private void addDevice(HttpExchange ex, String request) throws IOException {
      String member = element(request, "Membername");
      String pass = element(request, "Password");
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

   private static String fault(String reason) {
      return "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body><s:Fault><s:Code><s:Value>s:Sender</s:Value></s:Code>"
         + "<s:Reason><s:Text xml:lang=\"en-US\">" + reason + "</s:Text></s:Reason></s:Fault></s:Body></s:Envelope>";
   }
}
