package ValviTec;

import java.util.UUID;

/**
 * The channel for organisation requests sent with Windows credentials: it puts a SOAP 1.2
 * envelope header with WS-Addressing (action, To, message id) and a WS-Security UsernameToken
 * carrying DOMAIN\\user and the password before the request body, and it unwraps the replies.
 * Message encryption (the negotiated Windows security context) is not done here: the body and the
 * reply go as plain XML, which is what buildRequest/decryptResponse pass on.
 */
public class SecureChannel implements SecurityContext
{
   private final String user;
   private final String password;
   private final String domain;
   private final String url;
   private final String action;
   private final String body;
   private final boolean secureTransport;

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
    * The envelope opening and header; the request body given to the constructor follows as it is,
    * as it starts at soap:Body and closes the envelope (as the operations' templates do).
    */
   public String buildRequest() {
      String name = StringUtil.isNullOrEmpty(domain) ? user : domain + "\\" + user;
      return "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\">"
         + "<soap:Header>"
         + "<a:Action soap:mustUnderstand=\"1\">" + StringUtil.escapeXml(action) + "</a:Action>"
         + "<a:MessageID>urn:uuid:" + UUID.randomUUID() + "</a:MessageID>"
         + "<a:To soap:mustUnderstand=\"1\">" + StringUtil.escapeXml(url) + "</a:To>"
         + "<o:Security soap:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
         + "<o:UsernameToken><o:Username>" + StringUtil.escapeXml(name) + "</o:Username>"
         + "<o:Password>" + StringUtil.escapeXml(password) + "</o:Password></o:UsernameToken>"
         + "</o:Security></soap:Header>"
         + body;
   }

   public String decryptResponse(String response) {
      return unwrapResponse(response);
   }

   public String unwrapResponse(String response) {
      return response;
   }
}
