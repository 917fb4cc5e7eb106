/*
 * Encodes and decodes a PKCS#12 SafeBag through its three child values. The optional attribute set
 * is written only when it is present, and on decode it is detected from the bytes left inside the
 * sequence.
 */
package ValviTec;

/**
 * PKCS#12 SafeBag: SEQUENCE { bagId OBJECT IDENTIFIER, bagValue [0] EXPLICIT ANY,
 * bagAttributes SET OF Attribute OPTIONAL }.
 */
class SafeBag extends AbstractSequenceItem {
    ObjectIdentifierValue bagId = new ObjectIdentifierValue();
    ExplicitTaggedValue bagValue = new ExplicitTaggedValue(0xa0);
    AbstractSequenceItem bagAttributes = new AbstractSequenceItem();

    SafeBag() {
        tag = 0x30;
        bagAttributes.tag = 0x31;
        bagAttributes.setOptional(true);
        // Absent by default, so a newly built bag encodes without attributes.
        bagAttributes.setPresent(false);
    }

    @Override
    public void encode(DerStream stream) throws CrmException2 {
        // The children go into a temporary stream first so that wrap can prefix the sequence tag
        // and the now known length.
        DerStream s = new DerStream();
        bagId.encode(s);
        bagValue.encode(s);
        if (bagAttributes.isPresent()) {
            bagAttributes.encode(s);
        }
        s.wrap(tag);
        stream.write(s.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] data, int index) {
        int i = bagId.decode(data, index);
        if (!bagId.decoded) {
            return i;
        }
        i = bagValue.decode(data, i);
        if (!bagValue.decoded) {
            return i;
        }
        // Attributes are read only if bytes remain before the sequence ends: inside the declared
        // length, or, for indefinite length, before the 0x00 that opens the end-of-contents
        // marker.
        if (i < data.length && (!indefiniteLength && i < start + length || indefiniteLength && data[i] != 0)) {
            i = bagAttributes.decode(data, i);
            if (!bagAttributes.decoded) {
                return i;
            }
        } else {
            // Marking them absent keeps a later encode from writing attributes this input did not
            // have.
            bagAttributes.setPresent(false);
        }
        return decodeEnd(data, i);
    }
}
