/*
 * Encodes and decodes a tag-48 structure of three child items followed by an optional tag-160
 * element. The optional element is marked present during decode only when its tag is seen after
 * the third child.
 */
package ValviTec;

class HandshakeRecordParser extends AbstractSequenceItem
{
    /**
     * Set once the optional-element check has run, so the peek happens at most once per instance.
     */
    private boolean sawRecordEnd;
    AbstractSequenceItem headerProcessor;
    AbstractSequenceItem bodyProcessor;
    AbstractSequenceItem trailerProcessor;
    ExplicitTaggedValue checksumEncoder;
    
    public HandshakeRecordParser() {
        this.headerProcessor = new AbstractSequenceItem();
        this.bodyProcessor = new AbstractSequenceItem();
        this.trailerProcessor = new AbstractSequenceItem();
        this.checksumEncoder = new ExplicitTaggedValue(160);
        this.sawRecordEnd = false;
        this.tag = 48;
        this.checksumEncoder.setPresent(false);
        this.checksumEncoder.tag = 160;
    }
    
    @Override
    public void encode(final DerStream der) throws CrmException2 {
        // Children are encoded into a separate buffer first, so the whole content exists before
        // wrap applies the outer tag.
        final DerStream temp = new DerStream();
        this.headerProcessor.encode(temp);
        this.bodyProcessor.encode(temp);
        this.trailerProcessor.encode(temp);
        if (this.checksumEncoder.isPresent()) {
            this.checksumEncoder.setExplicitTag(160);
            this.checksumEncoder.encode(temp);
        }
        temp.wrap(this.tag);
        der.write(temp.toByteArray());
    }
    
    @Override
    protected int decodeContent(final byte[] bytes, final int start) {
        // End of this item's content, as given by contentLength.
        final int end = start + this.contentLength;
        int pos = this.headerProcessor.decode(bytes, start);
        // A child that is not fully decoded stops the walk, and the position reached so far is
        // returned.
        if (!this.headerProcessor.decoded) {
            return pos;
        }
        pos = this.bodyProcessor.decode(bytes, pos);
        if (!this.bodyProcessor.decoded) {
            return pos;
        }
        pos = this.trailerProcessor.decode(bytes, pos);
        if (!this.trailerProcessor.decoded) {
            return pos;
        }
        // When the three children fill the content exactly, the optional element is absent and
        // never peeked.
        if (pos == end) {
            return this.decodeEnd(bytes, pos);
        }
        if (!this.sawRecordEnd) {
            // With no byte left to peek, this returns without setting sawRecordEnd so a later call
            // can still run the check.
            if (pos >= bytes.length) {
                return pos;
            }
            this.markComplete(bytes, pos);
        }
        if (this.checksumEncoder.isPresent()) {
            pos = this.checksumEncoder.decode(bytes, pos);
            if (!this.checksumEncoder.decoded) {
                return pos;
            }
        }
        return this.decodeEnd(bytes, pos);
    }
    
    // the optional trailing element is present when the next tag is 160
    private void markComplete(final byte[] bytes, final int start) {
        if (this.peekTag(bytes, start) == 160) {
            this.checksumEncoder.setPresent(true);
        }
        this.sawRecordEnd = true;
    }
}
