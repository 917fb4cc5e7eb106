/*
 * Encodes a sequence whose items must all be ThreePartRecord. Each item is encoded into a buffer,
 * which is then wrapped with the tag and written out, so a wrong item throws before anything
 * reaches the stream. createItem supplies ThreePartRecord instances.
 */
package ValviTec;

class OtherPrimeInfos extends AbstractSequence {
	public OtherPrimeInfos() {
		tag = 0x30;
	}

	@Override
	public void encode(DerStream stream) throws CrmException2 {
		DerStream cm = new DerStream();
		for (int i = 0; i < items.size(); i++) {
			if (!(items.get(i) instanceof ThreePartRecord)) {
				throw new CrmException2(222, "Type validation error in OtherPrimeInfos.");
			} else {
				((AbstractSequenceItem) items.get(i)).encode(cm);
			}
		}
		cm.wrap(tag);
		stream.write(cm.toByteArray());
	}

	@Override
	protected AbstractSequenceItem createItem() {
		return new ThreePartRecord();
	};
}
