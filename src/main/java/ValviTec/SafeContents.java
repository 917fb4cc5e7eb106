/*
 * Encodes a sequence whose items must all be SafeBag. Each bag is written into a temporary DER
 * stream, the result is wrapped with tag 48 (a constructed SEQUENCE), and the bytes go to the
 * output. createItem supplies SafeBag as the element type.
 */
package ValviTec;

class SafeContents extends AbstractSequence
{
    public SafeContents() {
        this.tag = 48;
    }
    
    @Override
    public void encode(final DerStream output) throws CrmException2 {
        final DerStream contents = new DerStream();
        for (int i = 0; i < this.items.size(); ++i) {
            if (!(this.items.get(i) instanceof SafeBag)) {
                throw new CrmException2(222, "Type validation error in SafeContents.");
            }
            ((SafeBag)this.items.get(i)).encode(contents);
        }
        contents.wrap(this.tag);
        output.write(contents.toByteArray());
    }
    
    @Override
    protected AbstractSequenceItem createItem() {
        return new SafeBag();
    }
}
