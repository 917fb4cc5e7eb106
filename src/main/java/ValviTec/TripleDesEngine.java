/*
 * Runs one 8-byte block in place through three single-DES key schedules and back. Encryption is
 * forward with k1, inverse with k2, forward with k3.
 */
package ValviTec;

/**
 * Triple-DES EDE on one 8-byte block from three single-DES schedules (KeyLoader).
 */
class TripleDesEngine {
    static void transformBlock(byte[] block, int[] k1, int[] k2, int[] k3) throws Exception {
        KeyLoader.forwardBlock(block, k1);
        KeyLoader.inverseBlock(block, k2);
        KeyLoader.forwardBlock(block, k3);
    }

    static void inverseTransformBlock(byte[] block, int[] k1, int[] k2, int[] k3) throws Exception {
        // Undoing the transform reverses both the step order and the key order: inverse with k3,
        // forward with k2, inverse with k1.
        KeyLoader.inverseBlock(block, k3);
        KeyLoader.forwardBlock(block, k2);
        KeyLoader.inverseBlock(block, k1);
    }
}
