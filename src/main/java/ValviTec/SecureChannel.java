package ValviTec;

import java.util.UUID;

/**
 * The channel for organisation requests sent with Windows credentials: it wraps the request body
 * in a SOAP 1.2 envelope with WS-Addressing (action, To, message id) and a WS-Security
 * UsernameToken carrying DOMAIN\\user and the password, and it unwraps the replies.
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

   public String buildRequest() {
      String name = StringUtil.isNullOrEmpty(domain) ? user : domain + "\\" + user;
      return "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\">"
         + "<s:Header>"
         + "<a:Action s:mustUnderstand=\"1\">" + StringUtil.escapeXml(action) + "</a:Action>"
         + "<a:MessageID>urn:uuid:" + UUID.randomUUID() + "</a:MessageID>"
         + "<a:To s:mustUnderstand=\"1\">" + StringUtil.escapeXml(url) + "</a:To>"
         + "<o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
         + "<o:UsernameToken><o:Username>" + StringUtil.escapeXml(name) + "</o:Username>"
         + "<o:Password>" + StringUtil.escapeXml(password) + "</o:Password></o:UsernameToken>"
         + "</o:Security></s:Header>"
         + "<s:Body>" + body + "</s:Body></s:Envelope>";
   }

   public String decryptResponse(String response) {
      return unwrapResponse(response);
   }

   public String unwrapResponse(String response) {
      return response;
   }
}
