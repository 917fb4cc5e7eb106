/*
 * Builds the target service name from the settings and refuses to go on without integrated
 * credentials. It then asks the JDK's GSS-API for the first SPNEGO token addressed to that
 * service. Each step writes a CRLF-ended line to log. Each failure surfaces as a CrmException2,
 * which is thrown without a throws clause.
 */
package ValviTec;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * The first SPNEGO (Negotiate) token for an HTTP service, made by the JDK's GSS-API with the
 * Kerberos credentials of the logged-on user. Kerberos from a user name and password is not done
 * here: without integrated credentials, or when no ticket can be had, it throws and the caller
 * falls back to NTLM.
 */
class SpnegoNegotiator {
   private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

   static byte[] negotiate(String user, String domain, String password, String host, String servicePrincipal,
         String serviceHost, String serviceRealm, boolean useSsoCredentials, StringBuffer log) {
      // With no principal, the name is "HTTP@" followed by serviceHost, or by host when
      // serviceHost is empty. With principal "HTTP/h" and realm "R", it becomes "HTTP/h@R"; a
      // principal that already holds '@' is kept as it is.
      String service = servicePrincipal.length() > 0 ? servicePrincipal
            : "HTTP@" + (serviceHost.length() > 0 ? serviceHost : host);
      if (servicePrincipal.length() > 0 && serviceRealm.length() > 0 && servicePrincipal.indexOf('@') < 0) {
         service += "@" + serviceRealm;
      }
      log.append("Negotiate: service principal ").append(service).append("\r\n");
      if (!useSsoCredentials) {
         log.append("Negotiate: no integrated credentials to use for ").append(user).append("\r\n");
         throw new CrmException2(0, "Negotiate needs the integrated (SSO) Kerberos credentials.");
      }
      try {
         GSSManager manager = GSSManager.getInstance();
         GSSName name = manager.createName(service,
               servicePrincipal.length() > 0 ? GSSName.NT_USER_NAME : GSSName.NT_HOSTBASED_SERVICE);
         GSSContext context = manager.createContext(name, new Oid(SPNEGO_OID), null, GSSContext.DEFAULT_LIFETIME);
         context.requestMutualAuth(true);
         // The input token is empty because this is the first leg; the context is not kept, so
         // only this first token is produced.
         return context.initSecContext(new byte[0], 0, 0);
      } catch (GSSException e) {
         log.append("Negotiate: ").append(e.getMessage()).append("\r\n");
         throw new CrmException2(e, 0, "Negotiate failed: " + e.getMessage());
      }
   }
}
