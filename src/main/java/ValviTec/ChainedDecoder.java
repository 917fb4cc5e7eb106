package ValviTec;

/**
 * Sequence with tag 48 made of three parts. Writing and decoding must keep the same part order.
 */
class ChainedDecoder extends AbstractSequenceItem {
	FirstStageDecoder firstStage = new FirstStageDecoder();
	SecondStageDecoder secondStage = new SecondStageDecoder();
	ThirdStageDecoder thirdStage = new ThirdStageDecoder();

	public ChainedDecoder() {
		this.tag = 48;
	}

	@Override
	public void write(DerStream stream) throws EncodingException {
		// The parts go into a separate stream first so they can be written out as one block with
		// the tag.
		DerStream sm = new DerStream();
		this.firstStage.write(sm);
		this.secondStage.write(sm);
		this.thirdStage.write(sm);

		sm.writeTag(this.tag);
		stream.write(sm.toByteArray());
	}

	// Each part continues where the previous one stopped; an incomplete part ends the decoding.
	@Override
	protected int decode(byte[] input, int offset)
	{
		int i = this.firstStage.parse(input, offset);
		if (!this.firstStage.complete) return i;
		i = this.secondStage.parse(input, i);
		if (!this.secondStage.complete) return i;
		i = this.thirdStage.parse(input, i);
		if (!this.thirdStage.complete) return i;
		// Reached only when all three parts parsed completely.
		return finish(input, i);
	}
}
