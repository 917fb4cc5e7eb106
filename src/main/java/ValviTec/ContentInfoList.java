/*
 * DER-encodes a SEQUENCE OF ContentInfo. Each item is encoded into a scratch stream, that content
 * is wrapped with tag 48 (SEQUENCE), and the finished bytes are then written to the caller's
 * stream.
 */
package ValviTec;

// ContentInfos ::= SEQUENCE OF ContentInfo
class ContentInfoList extends AbstractSequence {

    public ContentInfoList() {
        this.tag = 48;
    }

    @Override
    public void encode(DerStream stream) throws CrmException2 {

        DerStream derStream2 = new DerStream();

        for (int i = 0; i < this.items.size(); ++i) {
            // Any item that is not a ContentInfo stops encoding with error 222, before anything
            // has been written to the caller's stream.
            if (!(this.items.get(i) instanceof ContentInfo)) {
                throw new CrmException2(222, "Type validation error in ContentInfos.");
            }
            ContentInfo ci = (ContentInfo)this.items.get(i);
            ci.encode(derStream2);
        }

        // finish the sequence
        derStream2.wrap(this.tag);

        stream.write(derStream2.toByteArray());
    }

    @Override
    protected AbstractSequenceItem createItem() {
        return new ContentInfo();
    }

}
