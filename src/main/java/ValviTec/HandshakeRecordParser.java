package ValviTec;

class HandshakeRecordParser extends AbstractSequenceItem
{
    private boolean sawRecordEnd;
    HeaderElement headerProcessor;
    BodyElement bodyProcessor;
    TrailerElement trailerProcessor;
    OptionalTaggedElement checksumEncoder;
    
    public HandshakeRecordParser() {
        this.headerProcessor = new HeaderElement();
        this.bodyProcessor = new BodyElement();
        this.trailerProcessor = new TrailerElement();
        this.checksumEncoder = new OptionalTaggedElement();
        this.sawRecordEnd = false;
        this.tag = 48;
        this.checksumEncoder.setIncluded(false);
        this.checksumEncoder.tag = 160;
    }
    
    @Override
    public void encodeValues(final DerStream der) throws CrmException2 {
        final DerStream temp = new DerStream();
        this.headerProcessor.encodeValues(temp);
        this.bodyProcessor.encodeValues(temp);
        this.trailerProcessor.encodeValues(temp);
        if (this.checksumEncoder.isIncluded()) {
            this.checksumEncoder.setExplicitTag(160);
            this.checksumEncoder.encodeValues(temp);
        }
        temp.wrap(this.tag);
        der.write(temp.toByteArray());
    }
    
    @Override
    protected int decodeContent(final byte[] bytes, final int start) {
        final int end = start + this.contentLength;
        int pos = this.headerProcessor.decode(bytes, start);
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
        if (pos == end) {
            return this.endDecode(bytes, pos);
        }
        if (!this.sawRecordEnd) {
            if (pos >= bytes.length) {
                return pos;
            }
            this.markComplete(bytes, pos);
        }
        if (this.checksumEncoder.isIncluded()) {
            pos = this.checksumEncoder.decode(bytes, pos);
        }
        return this.endDecode(bytes, pos);
    }
    
    // the optional trailing element is present when the next tag is 160
    private void markComplete(final byte[] bytes, final int start) {
        if (this.peekTag(bytes, start) == 160) {
            this.checksumEncoder.setIncluded(true);
        }
        this.sawRecordEnd = true;
    }
}
