/*
 * createItem gives the SetOfValuesEncoder base a fresh CertificateChoice for each element.
 */
package ValviTec;

/**
 * CMS CertificateSet: [0] IMPLICIT SET OF CertificateChoices (the tag is set by the user).
 */
class CertificateSet extends SetOfValuesEncoder {
    @Override
    protected AbstractSequenceItem createItem() {
        return new CertificateChoice();
    }
}
