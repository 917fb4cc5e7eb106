/*
 * Encodes and decodes an OBJECT IDENTIFIER through BerCodec, keeping its value as dotted text.
 */
package ValviTec;

/**
 * OBJECT IDENTIFIER, held as its dotted string.
 */
class ObjectIdentifierValue extends AbstractSequenceItem {
    String oid = "";

    ObjectIdentifierValue() {
        // 6 is the ASN.1 universal tag for OBJECT IDENTIFIER.
        tag = 6;
    }

    @Override
    public void encode(DerStream stream) throws CrmException2 {
        BerCodec codec = new BerCodec();
        codec.writeOidWithTag(oid, tag);
        stream.write(codec.toBytes());
    }

    @Override
    protected int decodeContent(byte[] data, int index) {
        // When the declared length runs past the data, the oid keeps its previous value and the
        // index comes back unchanged.
        if (index + contentLength > data.length) {
            return index;
        }
        oid = new BerCodec(java.util.Arrays.copyOfRange(data, start, index + contentLength)).readOid();
        return decodeEnd(data, index + contentLength);
    }
}
