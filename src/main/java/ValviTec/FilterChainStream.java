/*
 * Encodes and decodes a tag-48 structure holding an object identifier and an optional second
 * element, written only while marked present. Decoding may stop part-way and be called again:
 * after the identifier decodes, updateFinalBlock settles presence once, and decodeEnd runs only
 * after any second element is fully decoded.
 */
package ValviTec;

class FilterChainStream extends AbstractSequenceItem {
	ObjectIdentifierValue firstElement = new ObjectIdentifierValue();
	public AbstractSequenceItem secondaryStage = new AbstractSequenceItem();
	private boolean headerWritten = false;

	public FilterChainStream() {
		this.tag = 48;
		// Starts optional but present, so encode writes it unless presence is cleared.
		this.secondaryStage.setOptional(true);
		this.secondaryStage.setPresent(true);
	}

	@Override
	public void encode(DerStream output) throws CrmException2 {
		DerStream content = new DerStream();
		this.firstElement.encode(content);
		if(this.secondaryStage.isPresent()) {
			this.secondaryStage.encode(content);
		}

		content.wrap(this.tag);
		output.write(content.toByteArray());
	}

	@Override
	protected int decodeContent(byte[] data, int offset) {
		offset = this.firstElement.decode(data, offset);
		// For indefinite length, two bytes must follow the identifier before the end marker can be
		// checked.
		if(this.firstElement.decoded && (!this.indefiniteLength || offset + 1 < data.length)) {
			// The presence check runs only once, even when decodeContent is called again.
			if(!this.headerWritten) {
				this.updateFinalBlock(this.firstElement.headerLength + this.firstElement.contentLength, data, offset);
			}

			if(this.secondaryStage.isPresent()) {
				offset = this.secondaryStage.decode(data, offset);
				if(!this.secondaryStage.decoded) {
					return offset;
				}

				this.secondaryStage.complete();
			}

			return this.decodeEnd(data, offset);
		} else {
			return offset;
		}
	}

	protected void updateFinalBlock(int consumed, byte[] data, int offset) {
		if(this.indefiniteLength) {
			// two zero bytes end indefinite-length contents
			if(this.byteAt(data, offset) == 0 && this.byteAt(data, offset + 1) == 0) {
				this.secondaryStage.setPresent(false);
			}
		} else if(consumed >= this.contentLength) {
			this.secondaryStage.setPresent(false);
		}

		this.headerWritten = true;
	}
}
