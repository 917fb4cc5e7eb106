/*
 * Wraps an input stream so every byte read through read is fed to a digest started in the
 * constructor. readAll drains the rest and finishes the digest over all bytes read, including
 * those from earlier read calls. The available and close methods pass straight through to the
 * stream without digesting.
 */
package ValviTec;

import java.io.IOException;
import java.io.InputStream;

/**
 * The content a signature stream copies out, digested as it is read; readAll reads what is left
 * and returns the digest of the whole content.
 */
class ContentSource {
    private final InputStream in;
    private final MessageDigester digester;

    ContentSource(InputStream in, String digestAlgorithm) throws WebApiException {
        this.in = in;
        this.digester = new MessageDigester(digestAlgorithm);
        digester.init();
    }

    int read(byte[] buffer) throws IOException {
        int n = in.read(buffer);
        // Only a positive count is digested, so end of stream (-1) or a zero-length read adds
        // nothing.
        if (n > 0) {
            digester.update(buffer, 0, n);
        }
        return n;
    }

    int available() throws IOException {
        return in.available();
    }

    void close() throws IOException {
        in.close();
    }

    byte[] readAll() throws IOException {
        byte[] buffer = new byte[8192];
        // The bytes read here are discarded, and the loop runs only to push them through the
        // digest until read returns -1.
        while (read(buffer) >= 0) {
        }
        // After finish, the digest covers every byte read through this object.
        return digester.finish();
    }
}
