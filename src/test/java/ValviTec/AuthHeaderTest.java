/*
 * Unit tests of header-level helpers that need no server: Cookie2 parsing of Set-Cookie lines,
 * HeaderParameter parsing of parameter lists with continued and charset-encoded values,
 * DigestAuthenticator building its Authorization value, and HttpBasicAuthConfig building its proxy
 * value.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;
import org.junit.jupiter.api.Test;

/** Set-Cookie parsing, header parameters, Digest and Basic authorization values. */
class AuthHeaderTest
{
   @Test
   void setCookieHeaderGivesNameValueAndAttributes() {
      Cookie2 c = Cookie2.parse("SID=31d4d96e407aad42; Path=/; Domain=example.com; Expires=Wed, 09 Jun 2021 10:18:14 GMT; Secure; HttpOnly");
      assertEquals("SID", c.getName());
      assertEquals("31d4d96e407aad42", c.getValue());
      assertEquals("/", c.getPath());
      assertEquals("example.com", c.getDomain());
      assertEquals("Wed, 09 Jun 2021 10:18:14 GMT", c.getExpires());
      assertTrue(c.isSecure());
      assertFalse(c.isDiscard());
      assertFalse(Cookie2.parse("a=1; Path=/").isSecure());
      // An empty header gives null rather than a cookie with no name.
      assertNull(Cookie2.parse(""));
   }

   @Test
   void rfc2231ContinuationsAreJoinedAndDecoded() {
      // Three numbered pieces of title form one value. The first two are percent-encoded and the
      // last is quoted plain text. The quoted name shows that a semicolon inside quotes does not
      // split parameters.
      Vector p = HeaderParameter.parseParameters("title*0*=us-ascii'en'This%20is%20even%20more%20; title*1*=%2A%2A%2Afun%2A%2A%2A%20; title*2=\"isn't it!\"; name=\"a;b\"");
      // The lookup ignores case, since TITLE finds title. A missing name gives an empty string,
      // not null.
      assertEquals("This is even more ***fun*** isn't it!", HeaderParameter.findValue(p, "TITLE"));
      assertEquals("a;b", HeaderParameter.findValue(p, "name"));
      assertEquals("caf\u00e9", HeaderParameter.findValue(HeaderParameter.parseParameters("n*=utf-8''caf%C3%A9"), "n"));
      assertEquals("", HeaderParameter.findValue(p, "missing"));
   }

   @Test
   void digestAnswersTheRfc2617Example() throws Exception {
      DigestAuthenticator d = new DigestAuthenticator();
      d.setCredentials("Mufasa", "Circle Of Life");
      d.setRequest("GET", "/dir/index.html", null);
      d.parseChallenge("realm=\"testrealm@host.com\", qop=\"auth,auth-int\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"");
      // The example's client nonce: the '*' mark keeps a fixed one (there is no setter for it).
      java.lang.reflect.Field cnonce = DigestAuthenticator.class.getDeclaredField("cnonce");
      cnonce.setAccessible(true);
      cnonce.set(d, "*0a4f113b");
      // The header sends the fixed client nonce without its star, as the next check shows.
      String header = d.getAuthorizationHeader();
      assertTrue(header.contains("response=\"6629fae49393a05397450978507c4ef1\""), header);
      assertTrue(header.contains("nc=00000001") && header.contains("cnonce=\"0a4f113b\"") && header.contains("qop=\"auth\""), header);
      // A second header built from the same challenge raises the nonce count from 1 to 2.
      assertTrue(d.getAuthorizationHeader().contains("nc=00000002"));
   }

   @Test
   void digestHeaderNeedsUserAndNonce() {
      DigestAuthenticator d = new DigestAuthenticator();
      d.setRequest("GET", "/", null);
      d.parseChallenge("realm=\"r\", nonce=\"n\"");
      // Without credentials no header is built. With credentials but a challenge that has no
      // nonce, the result is also empty.
      assertEquals("", d.getAuthorizationHeader());
      d.setCredentials("u", "p");
      d.parseChallenge("realm=\"r\"");
      assertEquals("", d.getAuthorizationHeader());
   }

   @Test
   void basicProxyAuthorizationValue() throws Exception {
      HttpBasicAuthConfig proxy = new HttpBasicAuthConfig("127.0.0.1", 3128, "Aladdin", "open sesame");
      // The expected value is the Basic scheme's Base64 of user and password. Once the password is
      // cleared, no value is produced.
      assertEquals("Basic QWxhZGRpbjpvcGVuIHNlc2FtZQ==", proxy.getAuthHeader());
      proxy.setPassword("");
      assertEquals("", proxy.getAuthHeader());
      // Turning on proxy detection is refused with error code 702.
      assertEquals(702, assertThrows(CrmException2.class, () -> proxy.setProxyDetection(true)).getErrorCode());
   }
}
