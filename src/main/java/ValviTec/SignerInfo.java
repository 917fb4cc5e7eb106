package ValviTec;

/**
 * CMS SignerInfo: SEQUENCE { version INTEGER, sid IssuerAndSerialNumber, digestAlgorithm,
 * signedAttrs [0] IMPLICIT SET OF Attribute OPTIONAL, signatureAlgorithm, signature OCTET STRING,
 * unsignedAttrs [1] IMPLICIT SET OF Attribute OPTIONAL }.
 */
class SignerInfo extends AbstractSequenceItem {
    IntegerContent version = new IntegerContent();
    IssuerAndSerial issuerAndSerial = new IssuerAndSerial();
    PaddedBlockFilter digestAlgorithm = new PaddedBlockFilter();
    AttributeSet signedAttributes = new AttributeSet(0xa0);
    PaddedBlockFilter signatureAlgorithm = new PaddedBlockFilter();
    ContentValue signature = new ContentValue();
    AttributeSet unsignedAttributes = new AttributeSet(0xa1);

    SignerInfo() {
        tag = 0x30;
        signedAttributes.setOptional(true);
        signedAttributes.setPresent(false);
        unsignedAttributes.setOptional(true);
        unsignedAttributes.setPresent(false);
    }

    private AbstractSequenceItem[] parts() {
        return new AbstractSequenceItem[] {version, issuerAndSerial, digestAlgorithm, signedAttributes,
                signatureAlgorithm, signature, unsignedAttributes};
    }

    @Override
    public void encode(DerStream stream) throws CrmException2 {
        DerStream s = new DerStream();
        for (AbstractSequenceItem part : parts()) {
            if (part.isPresent()) {
                part.encode(s);
            }
        }
        s.wrap(tag);
        stream.write(s.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] data, int index) {
        int e = DerStream.elementEnd(data, start, data.length);
        if (e < 0) {
            return index;
        }
        DerStream content = new DerStream(data, index, indefiniteLength ? e - 2 : e);
        for (AbstractSequenceItem part : parts()) {
            part.decode(content);
        }
        return decodeEnd(data, content.pos);
    }
}
