/*
 * Sequence item standing for detached signature content; its encode writes nothing to the stream.
 */
package ValviTec;

/**
 * The content of a detached signature: it is not in the structure, so it encodes to nothing.
 */
class ContentData extends AbstractSequenceItem {
    @Override
    public void encode(DerStream stream) {
    }
}
