/*
 * Encodes and decodes a DER SET of PaddedBlockFilter entries. encode writes each entry into a
 * fresh nested stream, wraps it under the SET tag and copies it to the output. decode opens the
 * nested content, reads its header, then reads entries until that content is exhausted.
 */
package ValviTec;

import java.util.Vector;

class RelativeDistinguishedName extends AbstractSequenceItem {
	/**
	 * Holds raw objects, so addComponent is the only typed way in; decode swaps in a new Vector
	 * instead of clearing this one.
	 */
	Vector entries = new Vector();

	public RelativeDistinguishedName() {
		// Tag 49 is an ASN.1 SET.
		this.tag = 49;
	}

	public void addComponent(PaddedBlockFilter entry) {
		this.entries.add(entry);
	}

	@Override
	public void encode(DerStream output) throws CrmException2 {
		DerStream content = new DerStream();

		for(int index = 0; index < this.entries.size(); ++index) {
			// The Vector can hold any object. Encoding stops with error 222 at the first entry
			// that is not an PaddedBlockFilter.
			if(!(this.entries.get(index) instanceof PaddedBlockFilter)) {
				throw new CrmException2(222, "Type validation error in RDNSequence.");
			}

			((PaddedBlockFilter)this.entries.get(index)).encode(content);
		}

		content.wrap(this.tag);
		output.write(content.getBuffer(), content.getOffset(), content.getLength(), content.getTag());
	}

	@Override
	public void decode(DerStream input) throws CrmException2 {
		DerStream content = input.openNested();
		this.readHeader(content);
		// Decoding replaces any earlier entries and reads PaddedBlockFilter values until the constructed
		// content ends.
		this.entries = new Vector();

		while(!content.atEnd()) {
			PaddedBlockFilter entry = new PaddedBlockFilter();
			entry.decode(content);
			this.entries.add(entry);
		}

		// Pairs with the openNested call that began reading the content.
		content.closeNested();
	}
}
