/*
 * Adapts a JDK MessageDigest to the DigestAlgorithm interface. The constructor looks the algorithm
 * up by name and takes digestLength from it, and reset, update and finishDigest delegate to that
 * one instance.
 */
package ValviTec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A JDK hash for DigestAlgorithm.forName.
 */
class MessageDigestAlgorithm extends DigestAlgorithm {
    private final MessageDigest md;

    MessageDigestAlgorithm(String name) throws ProcessingException {
        try {
            md = MessageDigest.getInstance(name);
        } catch (NoSuchAlgorithmException e) {
            // An unknown name becomes a ProcessingException carrying the JDK message.
            throw new ProcessingException(e.getMessage());
        }
        digestLength = md.getDigestLength();
    }

    @Override
    public void reset() {
        md.reset();
    }

    @Override
    protected void update(byte[] buffer, int offset, int length) {
        md.update(buffer, offset, length);
    }

    @Override
    protected byte[] finishDigest() {
        // MessageDigest.digest returns the hash and resets the instance, so it can be reused for
        // the next message.
        return md.digest();
    }
}
