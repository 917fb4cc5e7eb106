package ValviTec;

class DigestAlgorithmSet extends AbstractSequence {
	public DigestAlgorithmSet() {
		// Tag 49 is an ASN.1 SET OF.
		this.tag = 49;
	}

	@Override
	public void encode(DerStream output) throws CrmException2 {
		DerStream content = new DerStream();

		for(int index = 0; index < this.items.size(); ++index) {
			// Every element must be an PaddedBlockFilter; otherwise encoding stops with error
			// 222.
			if(!(this.items.get(index) instanceof PaddedBlockFilter)) {
				throw new CrmException2(222, "Type validation error in DigestAlgorithmIdentifiers.");
			}

			((PaddedBlockFilter)this.items.get(index)).encode(content);
		}

		content.wrap(this.tag);
		output.write(content.toByteArray());
	}

	/**
	 * Decoded elements are created as PaddedBlockFilter.
	 */
	@Override
	protected AbstractSequenceItem createItem() {
		return new PaddedBlockFilter();
	}
}
