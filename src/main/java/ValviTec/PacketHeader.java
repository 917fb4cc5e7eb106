/*
 * Models the to-be-signed part of an X.509 certificate as a DER SEQUENCE of ten parts, which
 * PartsSequence encodes and decodes in the order parts() returns. The constructor sets the tags,
 * inner values and presence flags that the parts need before any encode or decode.
 */
package ValviTec;

/**
 * X.509 TBSCertificate: SEQUENCE { version [0] EXPLICIT INTEGER DEFAULT v1, serialNumber INTEGER,
 * signature AlgorithmIdentifier, issuer Name, validity Validity, subject Name,
 * subjectPublicKeyInfo, issuerUniqueID [1] OPTIONAL, subjectUniqueID [2] OPTIONAL,
 * extensions [3] EXPLICIT Extensions OPTIONAL }.
 */
class PacketHeader extends PartsSequence {
    ExplicitTaggedValue version = new ExplicitTaggedValue(0xa0);
    DerElement serial = new DerElement();
    PaddedBlockFilter signature = new PaddedBlockFilter();
    RdnSequence name = new RdnSequence();
    AbstractSequenceItem validity = new AbstractSequenceItem();
    RdnSequence subject = new RdnSequence();
    SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo();
    AbstractSequenceItem issuerUniqueId = new AbstractSequenceItem();
    AbstractSequenceItem subjectUniqueId = new AbstractSequenceItem();
    ExplicitTaggedValue extensions = new ExplicitTaggedValue(0xa3);

    PacketHeader() {
        // 0x30 is the constructed SEQUENCE tag, used both by the header and by validity.
        tag = 0x30;
        version.value = new IntegerContent();
        version.setOptional(true);
        validity.tag = 0x30;
        // 0x81 and 0x82 are the context-specific tags [1] and [2], put directly on the value;
        // version and extensions instead wrap theirs in an explicit tag.
        issuerUniqueId.tag = 0x81;
        subjectUniqueId.tag = 0x82;
        extensions.value = new ExtensionsSequence();
        // The unique IDs and extensions start optional and absent, so a newly built header encodes
        // without them until a caller marks them present.
        for (AbstractSequenceItem item : new AbstractSequenceItem[] {issuerUniqueId, subjectUniqueId, extensions}) {
            item.setOptional(true);
            item.setPresent(false);
        }
    }

    @Override
    protected AbstractSequenceItem[] parts() {
        // The order must follow the certificate structure, because decoding walks these parts
        // front to back over the content.
        return new AbstractSequenceItem[] {version, serial, signature, name, validity, subject,
                subjectPublicKeyInfo, issuerUniqueId, subjectUniqueId, extensions};
    }
}
