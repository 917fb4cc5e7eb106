/*
 * Encodes and decodes the CMS ContentInfo structure, whose content may be left out.
 */
package ValviTec;

/**
 * CMS ContentInfo: SEQUENCE { contentType OBJECT IDENTIFIER, content [0] EXPLICIT ANY OPTIONAL }.
 */
class ContentInfo extends AbstractSequenceItem {
    ObjectIdentifierValue contentType = new ObjectIdentifierValue();
    /**
     * Tag 0xa0 is the context-specific, constructed [0] tag that wraps the content.
     */
    ExplicitTaggedValue content = new ExplicitTaggedValue(0xa0);

    ContentInfo() {
        // Tag 0x30 is the DER SEQUENCE tag.
        tag = 0x30;
    }

    /** With true the content may be absent, as in a detached signature. */
    ContentInfo(boolean contentOptional) {
        this();
        content.setOptional(contentOptional);
    }

    @Override
    public void encode(DerStream stream) throws CrmException2 {
        // The fields are written into a separate stream first, so the total length is known when
        // wrap prefixes the tag and length.
        DerStream s = new DerStream();
        contentType.encode(s);
        // Absent content is omitted entirely, which gives the detached form.
        if (content.isPresent()) {
            content.encode(s);
        }
        s.wrap(tag);
        stream.write(s.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] data, int index) {
        int i = contentType.decode(data, index);
        // If contentType failed to decode, the position is returned as is and decoded stays unset
        // on the outer item.
        if (!contentType.decoded) {
            return i;
        }
        // No content follows if a definite-length sequence ends right after contentType, or if an
        // indefinite one reaches its end-of-contents zero byte there.
        if (!indefiniteLength && i == start + headerLength + contentLength
                || indefiniteLength && byteAt(data, i) == 0) {
            content.setPresent(false);
            return decodeEnd(data, i);
        }
        i = content.decode(data, i);
        if (!content.decoded) {
            return i;
        }
        return decodeEnd(data, i);
    }
}
