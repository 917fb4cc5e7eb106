/*
 * encode writes the issuer and then the serial into a fresh stream and wraps them with tag 0x30,
 * so the length is known before anything is written out. decodeContent reads the same two parts in
 * the same order.
 */
package ValviTec;

/**
 * CMS IssuerAndSerialNumber: SEQUENCE { issuer Name, serialNumber INTEGER }.
 */
class IssuerAndSerial extends AbstractSequenceItem {
    RdnSequence issuer = new RdnSequence();
    DerElement serial = new DerElement();

    IssuerAndSerial() {
        tag = 0x30;
    }

    @Override
    public void encode(DerStream stream) throws CrmException2 {
        DerStream s = new DerStream();
        issuer.encode(s);
        serial.encode(s);
        s.wrap(tag);
        stream.write(s.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] data, int index) {
        int i = issuer.decode(data, index);
        // Stops at the first part that fails and returns the index reached so far.
        if (!issuer.decoded) {
            return i;
        }
        i = serial.decode(data, i);
        if (!serial.decoded) {
            return i;
        }
        return decodeEnd(data, i);
    }
}
