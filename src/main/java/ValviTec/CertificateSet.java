package ValviTec;

/**
 * CMS CertificateSet: [0] IMPLICIT SET OF CertificateChoices (the tag is set by the user).
 */
class CertificateSet extends AbstractSequence {
    CertificateSet() {
        tag = 0x31;
    }

    @Override
    public void encode(DerStream stream) throws CrmException2 {
        DerStream s = new DerStream();
        for (int i = 0; i < items.size(); i++) {
            ((AbstractSequenceItem) items.get(i)).encode(s);
        }
        s.wrap(tag);
        stream.write(s.toByteArray());
    }

    @Override
    protected AbstractSequenceItem createItem() {
        return new CertificateChoice();
    }
}
