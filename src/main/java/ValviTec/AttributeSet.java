/*
 * SET OF Attribute under the tag given; createItem makes each item an Attribute.
 */
package ValviTec;

/**
 * SET OF Attribute, under an IMPLICIT context tag in a SignerInfo.
 */
class AttributeSet extends SetOfValuesEncoder {
    AttributeSet(int tag) {
        this.tag = tag;
    }

    @Override
    protected AbstractSequenceItem createItem() {
        return new Attribute();
    }
}
