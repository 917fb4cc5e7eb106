package ValviTec;

class SafeContents extends ContentsBase
{
    /**
     * 48 is 0x30, the DER SEQUENCE tag.
     */
    public SafeContents() {
        this.tag = 48;
    }
    
    @Override
    public void writeTo(final DerOutput output) throws EncryptionException {
        // Bags are encoded into a separate buffer first, so they can be wrapped in one tagged
        // element before reaching output.
        final DerOutput contents = new DerOutput();
        for (int i = 0; i < this.items.size(); ++i) {
            // Any item that is not a SafeBag aborts with error 222, and nothing reaches output.
            if (!(this.items.get(i) instanceof SafeBag)) {
                throw new EncryptionException(222, "Type validation error in SafeContents.");
            }
            ((SafeBag)this.items.get(i)).writeTo(contents);
        }
        contents.wrapInTag(this.tag);
        output.write(contents.toByteArray());
    }
    
    /**
     * Items created here are SafeBag, the type that writeTo requires.
     */
    @Override
    protected EncodableItem newItem() {
        return new SafeBag();
    }
}
