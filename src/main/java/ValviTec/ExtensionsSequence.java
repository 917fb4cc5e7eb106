package ValviTec;

class ExtensionsSequence extends ContentsBase {

    public ExtensionsSequence() {
        tag = 0x30;
    }

    @Override
    protected EncodableElement createElement() {
        return new ExtensionEntry();
    }

    @Override
    public void encode(EncodingStream stream) throws EncryptionException {
        // Entries are encoded into a temporary stream so the whole content is wrapped in one 0x30
        // tag. A non-ExtensionEntry element aborts with error 222.
        EncodingStream tempStream = new EncodingStream();

        for (int i = 0; i < elements.size(); ++i) {
            if (!(elements.get(i) instanceof ExtensionEntry)) {
                throw new EncryptionException(222, "Type validation error in Extensions.");
            }
            ((ExtensionEntry) elements.get(i)).encode(tempStream);
        }

        tempStream.wrapWithTag(tag);
        stream.writeBytes(tempStream.toByteArray());
    }

}
