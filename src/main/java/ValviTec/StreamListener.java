/*
 * Four entry points, one per filter stage (plain data, decompression, verification and final
 * output), each taking a byte range given by offset and count.
 */
package ValviTec;

/**
 * The stages of a content filter that processors hand their output to.
 */
interface StreamListener {
    void feedData(byte[] content, int offset, int count);

    void feedDecompressData(byte[] content, int offset, int count);

    void feedVerifyData(byte[] content, int offset, int count);

    void writeOutput(byte[] content, int offset, int count);
}
