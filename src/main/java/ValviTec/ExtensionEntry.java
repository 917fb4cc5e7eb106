/*
 * Writes and reads one X.509 extension in DER form. encode builds the contents in a scratch
 * stream, then wraps them under the SEQUENCE tag. decodeContent reads the parts back in the same
 * order and stops at the first part that fails to decode.
 */
package ValviTec;

/**
 * X.509 Extension: SEQUENCE { extnID OBJECT IDENTIFIER, critical BOOLEAN DEFAULT FALSE,
 * extnValue OCTET STRING }.
 */
class ExtensionEntry extends AbstractSequenceItem {
    ObjectIdentifierValue extnId = new ObjectIdentifierValue();
    boolean critical = false;
    ContentValue extnValue = new ContentValue();

    ExtensionEntry() {
        tag = 0x30;
    }

    @Override
    public void encode(DerStream stream) throws CrmException2 {
        DerStream s = new DerStream();
        extnId.encode(s);
        // The flag is written only when it is true, because DER leaves out a BOOLEAN that equals
        // its DEFAULT; a false flag adds no bytes.
        if (critical) {
            BerCodec codec = new BerCodec();
            codec.writeBoolean(true);
            s.write(codec.toBytes());
        }
        extnValue.encode(s);
        s.wrap(tag);
        stream.write(s.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] data, int index) {
        int i = extnId.decode(data, index);
        if (!extnId.decoded) {
            return i;
        }
        // A BOOLEAN tag byte (1) at this position means the optional critical field is present;
        // otherwise critical keeps its default of false.
        if (byteAt(data, i) == 1) {
            int e = DerStream.elementEnd(data, i, data.length);
            // A negative end is taken as failure, and decoding stops at the flag's start.
            if (e < 0) {
                return i;
            }
            critical = new BerCodec(java.util.Arrays.copyOfRange(data, i, e)).readInteger() != 0;
            i = e;
        }
        i = extnValue.decode(data, i);
        if (!extnValue.decoded) {
            return i;
        }
        return decodeEnd(data, i);
    }
}
