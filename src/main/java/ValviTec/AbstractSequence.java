/*
 * Decodes SEQUENCE OF and SET OF elements. It first finds where the element ends, then reads items
 * from its content, making each one with createItem, until the content is used up. The items are
 * kept in order in items.
 */
package ValviTec;

import java.util.Vector;

/**
 * SEQUENCE OF or SET OF: the items, each made by createItem when decoding.
 */
abstract class AbstractSequence extends AbstractSequenceItem {
    Vector items = new Vector();

    protected abstract AbstractSequenceItem createItem();

    void add(AbstractSequenceItem item) {
        items.add(item);
    }

    @Override
    protected int decodeContent(byte[] data, int index) {
        // Until the whole element is in data, the content offset is returned and decoded stays
        // false, so the caller can try again with more bytes.
        int e = DerStream.elementEnd(data, start, data.length);
        if (e < 0) {
            return index;
        }
        DerStream content = new DerStream(data, index, e);
        // Items from an earlier decode are dropped first, so a retry does not add them twice.
        items = new Vector();
        while (!content.atEnd()) {
            AbstractSequenceItem item = createItem();
            item.decode(content);
            items.add(item);
        }
        return decodeEnd(data, content.pos);
    }
}
