package ValviTec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 for DigestAlgorithm.forName, computed by the JDK.
 */
class Md5Algorithm extends DigestAlgorithm {
    private final MessageDigest md;

    Md5Algorithm() throws ProcessingException {
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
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
        return md.digest();
    }
}
