package ValviTec;

import java.util.Vector;

class RDNSequence extends AsnType {
	Vector entries = new Vector();

	public RDNSequence() {
		// Tag 49 is an ASN.1 SET.
		this.tag = 49;
	}

	public void addComponent(RdnEntry entry) {
		this.entries.add(entry);
	}

	@Override
	public void encode(DerStream output) throws ExceptionFormatter {
		DerStream content = new DerStream();

		for(int index = 0; index < this.entries.size(); ++index) {
			// The Vector can hold any object. Encoding stops with error 222 at the first entry
			// that is not an RdnEntry.
			if(!(this.entries.get(index) instanceof RdnEntry)) {
				throw new ExceptionFormatter(222, "Type validation error in RDNSequence.");
			}

			((RdnEntry)this.entries.get(index)).encode(content);
		}

		content.applyTag(this.tag);
		output.write(content.getBuffer(), content.getOffset(), content.getLength(), content.getFlags());
	}

	@Override
	public void decode(DerStream input) throws ExceptionFormatter {
		DerStream content = input.openConstructed();
		this.readHeader(content);
		// Decoding replaces any earlier entries and reads RdnEntry values until the constructed
		// content ends.
		this.entries = new Vector();

		while(!content.isAtEnd()) {
			RdnEntry entry = new RdnEntry();
			entry.decode(content);
			this.entries.add(entry);
		}

		content.closeConstructed();
	}
}
