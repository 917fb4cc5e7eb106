/*
 * Encodes and decodes a sequence of three items. `encode` writes the three stages, in order, into
 * a scratch stream, wraps it with tag 48 and copies it out. Decoding reads the stages back in the
 * same order.
 */
package ValviTec;

class ChainedDecoder extends AbstractSequenceItem {
	AbstractSequenceItem firstStage = new AbstractSequenceItem();
	AbstractSequenceItem secondStage = new AbstractSequenceItem();
	AbstractSequenceItem thirdStage = new AbstractSequenceItem();

	public ChainedDecoder() {
		this.tag = 48;
	}

	@Override
	public void encode(DerStream stream) throws CrmException2 {
		DerStream sm = new DerStream();
		this.firstStage.encode(sm);
		this.secondStage.encode(sm);
		this.thirdStage.encode(sm);

		// Wrapping comes after all three stages are written, so the tag covers their combined
		// bytes.
		sm.wrap(this.tag);
		stream.write(sm.toByteArray());
	}

	// Each part continues where the previous one stopped; an incomplete part ends the decoding.
	@Override
	protected int decodeContent(byte[] input, int offset)
	{
		int i = this.firstStage.decode(input, offset);
		if (!this.firstStage.decoded) return i;
		i = this.secondStage.decode(input, i);
		if (!this.secondStage.decoded) return i;
		i = this.thirdStage.decode(input, i);
		if (!this.thirdStage.decoded) return i;
		return decodeEnd(input, i);
	}
}
