/*
 * feed buffers the whole body in memory. finish then parses it as ContentInfo, walks the
 * CompressedData sequence to its algorithm and encapsulated content, inflates that content and
 * passes the result on once. finish must come after the last feed, and afterVerify decides which
 * listener method receives the output.
 */
package ValviTec;

import java.io.ByteArrayOutputStream;
import java.util.zip.Inflater;

/**
 * Collects a CMS CompressedData body (zlib) and, when finished, hands the uncompressed content to
 * the next stage: before verification to feedDecompressData, after it to writeOutput.
 */
class DecompressionProcessor {
    private final StreamListener listener;
    private final String headers;
    private final boolean afterVerify;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    DecompressionProcessor(StreamListener listener, String headers, boolean afterVerify) {
        this.listener = listener;
        this.headers = headers;
        this.afterVerify = afterVerify;
    }

    void feed(byte[] content, int offset, int count) {
        body.write(content, offset, count);
    }

    void finish() {
        // The second argument is the content type expected for CompressedData.
        ContentInfo ci = SignatureVerifier.contentInfo(body.toByteArray(), "1.2.840.113549.1.9.16.1.9");
        // CompressedData ::= SEQUENCE { version, compressionAlgorithm, encapContentInfo }
        DerStream cd = new DerStream(ci.content.value.encode()).openNested();
        // readHeader consumes the SEQUENCE header and readElement skips the version, which leaves
        // the stream at compressionAlgorithm.
        new AbstractSequenceItem().readHeader(cd);
        cd.readElement();
        PaddedBlockFilter algorithm = new PaddedBlockFilter();
        algorithm.decode(cd);
        // Only this one algorithm identifier is accepted; any other stops with error 772 before
        // inflation is tried.
        if (!algorithm.headerCoder.oid.equals("1.2.840.113549.1.9.16.3.8")) {
            throw new CrmException2(772, "Unsupported compression algorithm " + algorithm.headerCoder.oid + ".");
        }
        ContentInfo encap = new ContentInfo();
        ContentValue compressed = new ContentValue();
        // Attaching compressed before decode lets the decoding fill it, so its bytes can be
        // inflated afterwards.
        encap.content.value = compressed;
        encap.decode(cd);
        byte[] data = inflate(compressed.value);
        if (afterVerify) {
            listener.writeOutput(data, 0, data.length);
        } else {
            listener.feedDecompressData(data, 0, data.length);
        }
    }

    private static byte[] inflate(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // Zero output while the inflater needs input or a dictionary means the stream
                // ended early; without this check the loop would never finish.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new CrmException2(772, "Compressed data is incomplete.");
                }
                out.write(buf, 0, n);
            }
        } catch (java.util.zip.DataFormatException e) {
            throw new CrmException2(e, 772, "Invalid compressed data: " + CrmException2.messageOf(e));
        } finally {
            // end releases the inflater's native memory whether inflation succeeded or threw.
            inflater.end();
        }
        return out.toByteArray();
    }
}
