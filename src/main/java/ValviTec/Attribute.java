/*
 * Encodes and decodes one attribute: the type, then the set of values, inside a SEQUENCE with tag
 * 0x30.
 */
package ValviTec;

/**
 * PKCS#9 / X.501 Attribute: SEQUENCE { attrType OBJECT IDENTIFIER, attrValues SET OF AttributeValue }.
 */
class Attribute extends AbstractSequenceItem {
    ObjectIdentifierValue attrType = new ObjectIdentifierValue();
    SetOfValuesEncoder attrValues = new SetOfValuesEncoder();

    Attribute() {
        tag = 0x30;
    }

    @Override
    public void encode(DerStream stream) throws CrmException2 {
        // Both parts are written to a scratch stream first, so wrap can put the header in front
        // with the full content length.
        DerStream s = new DerStream();
        attrType.encode(s);
        attrValues.encode(s);
        s.wrap(tag);
        stream.write(s.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] data, int index) {
        // Decoding stops at whichever part runs short and returns its offset with decoded false.
        // decodeEnd then checks that nothing follows the values.
        int i = attrType.decode(data, index);
        if (!attrType.decoded) {
            return i;
        }
        i = attrValues.decode(data, i);
        if (!attrValues.decoded) {
            return i;
        }
        return decodeEnd(data, i);
    }
}
