/*
 * Describes a SignerInfo as an ordered list of parts handed to PartsSequence through parts(); that
 * order is the field order of the structure.
 */
package ValviTec;

/**
 * CMS SignerInfo: SEQUENCE { version INTEGER, sid IssuerAndSerialNumber, digestAlgorithm,
 * signedAttrs [0] IMPLICIT SET OF Attribute OPTIONAL, signatureAlgorithm, signature OCTET STRING,
 * unsignedAttrs [1] IMPLICIT SET OF Attribute OPTIONAL }.
 */
class SignerInfo extends PartsSequence {
    IntegerContent version = new IntegerContent();
    IssuerAndSerial issuerAndSerial = new IssuerAndSerial();
    PaddedBlockFilter digestAlgorithm = new PaddedBlockFilter();
    /**
     * 0xa0 and 0xa1 are the context-specific constructed tags [0] and [1] that mark the two
     * optional attribute sets.
     */
    AttributeSet signedAttributes = new AttributeSet(0xa0);
    PaddedBlockFilter signatureAlgorithm = new PaddedBlockFilter();
    ContentValue signature = new ContentValue();
    AttributeSet unsignedAttributes = new AttributeSet(0xa1);

    SignerInfo() {
        tag = 0x30;
        // Both attribute sets start optional and absent, so a new SignerInfo carries neither until
        // one is marked present.
        signedAttributes.setOptional(true);
        signedAttributes.setPresent(false);
        unsignedAttributes.setOptional(true);
        unsignedAttributes.setPresent(false);
    }

    @Override
    protected AbstractSequenceItem[] parts() {
        return new AbstractSequenceItem[] {version, issuerAndSerial, digestAlgorithm, signedAttributes,
                signatureAlgorithm, signature, unsignedAttributes};
    }
}
