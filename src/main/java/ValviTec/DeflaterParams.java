/*
 * Holds the buffer size for compressed output, 8192 bytes unless changed.
 */
package ValviTec;

/**
 * Settings of a compressing output: the size of its output buffer.
 */
class DeflaterParams {
    int bufferSize = 8192;
}
