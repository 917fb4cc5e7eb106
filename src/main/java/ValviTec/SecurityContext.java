/*
 * Interface for a security channel that unwraps the SOAP replies it secured.
 */
package ValviTec;

/** A message-security channel a SOAP request went through; it unwraps the replies it secured. */
public interface SecurityContext
{
   String unwrapResponse(String response);
}
