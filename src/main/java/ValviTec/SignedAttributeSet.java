/*
 * Encodes a DigestInfo by writing the algorithm and the digest into a scratch stream and wrapping
 * them in the SEQUENCE tag. Decoding reads the two fields in order and returns the index reached
 * as soon as either one is incomplete.
 */
package ValviTec;

/**
 * PKCS#1 DigestInfo: SEQUENCE { digestAlgorithm AlgorithmIdentifier, digest OCTET STRING }.
 */
class SignedAttributeSet extends AbstractSequenceItem {
    PaddedBlockFilter algorithm = new PaddedBlockFilter();
    ContentValue content = new ContentValue();

    SignedAttributeSet() {
        tag = 0x30;
    }

    @Override
    public void encode(DerStream stream) throws CrmException2 {
        DerStream s = new DerStream();
        algorithm.encode(s);
        content.encode(s);
        s.wrap(tag);
        stream.write(s.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] data, int index) {
        int i = algorithm.decode(data, index);
        if (!algorithm.decoded) {
            return i;
        }
        i = content.decode(data, i);
        if (!content.decoded) {
            return i;
        }
        // Both fields are complete, so the end of the sequence is checked from here.
        return decodeEnd(data, i);
    }
}
