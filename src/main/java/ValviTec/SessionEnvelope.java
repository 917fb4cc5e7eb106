package ValviTec;

class SessionEnvelope extends AsnType {
	HeaderElement header = new HeaderElement();
	public AsnType payload = new AsnType();

	public SessionEnvelope() {
		tag = 48;
		payload.setOptional(false);
		payload.setPresent(true);
	}

	/**
	 * The header and then the payload are written to a temporary stream so the outer element can
	 * wrap their combined content under this tag.
	 */
	@Override
	public void writeTo(DerStream out) throws ExceptionFormatter {
		DerStream tmpOut = new DerStream();

		header.writeTo(tmpOut);
		if (payload.isPresent()) {
			payload.writeTo(tmpOut);
		}
		tmpOut.setTag(tag);
		out.write(tmpOut.getBuffer(), tmpOut.getOffset(), tmpOut.getLength(), tmpOut.getTagNumber());
	}

	@Override
	public void readFrom(DerStream in) throws ExceptionFormatter {
		DerStream tmpIn = in.openNested();
		readTag(tmpIn);

		header.readFrom(tmpIn);

		// The payload counts as present only when bytes remain after the header. The nested stream
		// is closed on both paths.
		payload.setPresent(!tmpIn.atEnd());
		if (!payload.isPresent()) {
			tmpIn.closeNested();
		} else {
			payload.readFrom(tmpIn);
			payload.checkEnd(tmpIn);
			tmpIn.closeNested();
		}
	}
}
