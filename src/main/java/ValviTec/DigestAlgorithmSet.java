package ValviTec;

class DigestAlgorithmSet extends AsnSetOf {
	public DigestAlgorithmSet() {
		// Tag 49 is an ASN.1 SET OF.
		this.tag = 49;
	}

	@Override
	public void encode(BerCodec output) throws TransferException {
		BerCodec content = new BerCodec();

		for(int index = 0; index < this.elements.size(); ++index) {
			// Every element must be an AlgorithmIdentifier; otherwise encoding stops with error
			// 222.
			if(!(this.elements.get(index) instanceof AlgorithmIdentifier)) {
				throw new TransferException(222, "Type validation error in DigestAlgorithmIdentifiers.");
			}

			((AlgorithmIdentifier)this.elements.get(index)).encode(content);
		}

		content.applyTag(this.tag);
		output.write(content.toByteArray());
	}

	/**
	 * Decoded elements are created as AlgorithmIdentifier.
	 */
	@Override
	protected AsnValue createElement() {
		return new AlgorithmIdentifier();
	}
}
