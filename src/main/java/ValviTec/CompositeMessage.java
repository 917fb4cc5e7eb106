/*
 * DER-style sequence of six fields. encode writes them in a fixed order into a private stream,
 * wraps that stream with this object's tag and copies it to the caller's stream. decode reads the
 * fields in the same order, so the two orders must stay in step. The two CertificateSet fields are
 * optional: they are written only when present and recognised on decode by peeking for tags 0xa0
 * and 0xa1.
 */
package ValviTec;

class CompositeMessage extends AbstractSequenceItem
{
	IntegerContent nameField = new IntegerContent();
	DigestAlgorithmIdentifierList valueField = new DigestAlgorithmIdentifierList();
	ContentInfo flagsField = new ContentInfo(true);
	CertificateSet extensionsField = new CertificateSet();
	CertificateSet optionalField = new CertificateSet();
	SignerInfos trailerField = new SignerInfos();

	public CompositeMessage()
	{
		// Tag 160 equals 0xa0, the same value encode sets again before writing. optionalField is
		// absent until decode or a caller marks it present.
		tag = 48;

		extensionsField.tag = 160;
		optionalField.setPresent(false);
	}

	@Override
	public void encode(DerStream stream) throws CrmException2
	{
		DerStream localStream = new DerStream();

		nameField.encode(localStream);
		valueField.encode(localStream);
		flagsField.encode(localStream);

		// Only encode optional and extension fields if they have value on them.
		if (extensionsField.isPresent())
		{
			extensionsField.setTag(0xa0);
			extensionsField.encode(localStream);
		}
		if (optionalField.isPresent())
		{
			optionalField.setTag(0xa1);
			optionalField.encode(localStream);
		}

		trailerField.encode(localStream);
		localStream.wrap(tag);
		stream.write(localStream.getBuffer(),
				  localStream.getOffset(),
				  localStream.getLength(),
				  localStream.getTag());
	}

	@Override
	public void decode(DerStream stream) throws CrmException2
	{
		DerStream localStream = stream.openNested();
		readHeader(localStream);

		nameField.decode(localStream);
		valueField.decode(localStream);
		flagsField.decode(localStream);

		// Presence is decided only by peeking at the next tag, and the result is recorded with
		// setPresent so that a later encode reproduces the same layout.
		if (localStream.peekTag() == 0xa0)
		{
			extensionsField.setPresent(true);
			extensionsField.decode(localStream);
		}
		else
			extensionsField.setPresent(false);

		if (localStream.peekTag() == 0xa1)
		{
			optionalField.setPresent(true);
			optionalField.decode(localStream);
		}
		else
			optionalField.setPresent(false);

		// Parse the trailer from the encoding.
		trailerField.decode(localStream);

		localStream.closeNested();
	}
}
