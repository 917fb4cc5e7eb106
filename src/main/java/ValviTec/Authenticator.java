/*
 * Base of the authentication mechanisms, holding the empty token used when there is nothing to
 * send.
 */
package ValviTec;

/**
 * Base of the HTTP authentication mechanisms: authenticate answers a server token with the next
 * client token, and EMPTY_TOKEN is the answer when there is nothing to send.
 */
abstract class Authenticator {
   static final byte[] EMPTY_TOKEN = new byte[0];
}
