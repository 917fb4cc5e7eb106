/*
 * Passes random-byte requests and extra seed material straight to one SecureRandom created with
 * the object, so every call on an instance draws from the same generator.
 */
package ValviTec;

import java.security.SecureRandom;

/**
 * The "RNG" generator: the JDK's SecureRandom.
 */
class DefaultRandom extends RandomSource {
    private final SecureRandom random = new SecureRandom();

    @Override
    public void addSeed(byte[] data) {
        // SecureRandom's setSeed adds to the existing seed rather than replacing it, so the
        // randomness gathered so far is kept.
        random.setSeed(data);
    }

    @Override
    public void nextBytes(byte[] data) {
        random.nextBytes(data);
    }
}
