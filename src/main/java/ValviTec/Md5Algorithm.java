/*
 * Supplies MD5 to the digest framework through the JDK-backed MessageDigestAlgorithm.
 */
package ValviTec;

class Md5Algorithm extends MessageDigestAlgorithm {
    Md5Algorithm() throws ProcessingException {
        super("MD5");
    }
}
