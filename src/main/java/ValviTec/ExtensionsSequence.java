/*
 * Encodes a list of extension entries as one DER sequence: createItem supplies new entries, and
 * encode writes each entry to a scratch stream, then wraps it with the sequence tag.
 */
package ValviTec;

class ExtensionsSequence extends AbstractSequence {

    public ExtensionsSequence() {
        tag = 0x30;
    }

    @Override
    protected AbstractSequenceItem createItem() {
        return new ExtensionEntry();
    }

    @Override
    public void encode(DerStream stream) throws CrmException2 {
        DerStream tempStream = new DerStream();

        for (int i = 0; i < items.size(); ++i) {
            // Any item that is not an ExtensionEntry throws before anything is written to the
            // caller's stream.
            if (!(items.get(i) instanceof ExtensionEntry)) {
                throw new CrmException2(222, "Type validation error in Extensions.");
            }
            ((ExtensionEntry) items.get(i)).encode(tempStream);
        }

        tempStream.wrap(tag);
        stream.write(tempStream.toByteArray());
    }

}
