/*
 * Message digest algorithm fixed to the name SHA-1.
 */
package ValviTec;

class Sha1Algorithm extends MessageDigestAlgorithm {
    Sha1Algorithm() throws ProcessingException {
        super("SHA-1");
    }
}
