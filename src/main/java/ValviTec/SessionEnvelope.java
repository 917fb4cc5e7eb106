/*
 * Encodes and decodes a sequence with tag 48 that holds a header identifier followed by an
 * optional payload. encode builds the content in a temporary stream, wraps it with the tag and
 * copies it out.
 */
package ValviTec;

class SessionEnvelope extends AbstractSequenceItem {
	ObjectIdentifierValue header = new ObjectIdentifierValue();
	public AbstractSequenceItem payload = new AbstractSequenceItem();

	public SessionEnvelope() {
		tag = 48;
		payload.setOptional(false);
		payload.setPresent(true);
	}

	@Override
	public void encode(DerStream out) throws CrmException2 {
		DerStream tmpOut = new DerStream();

		header.encode(tmpOut);
		if (payload.isPresent()) {
			payload.encode(tmpOut);
		}
		tmpOut.wrap(tag);
		out.write(tmpOut.getBuffer(), tmpOut.getOffset(), tmpOut.getLength(), tmpOut.getTag());
	}

	@Override
	public void decode(DerStream in) throws CrmException2 {
		DerStream tmpIn = in.openNested();
		readHeader(tmpIn);

		header.decode(tmpIn);

		// Payload presence is inferred from whether nested content remains.
		payload.setPresent(!tmpIn.atEnd());
		if (!payload.isPresent()) {
			tmpIn.closeNested();
		} else {
			payload.decode(tmpIn);
			payload.checkEnd(tmpIn);
			tmpIn.closeNested();
		}
	}
}
