package ValviTec;

class CompositeMessage extends BaseMessage
{
	NameField nameField = new NameField();
	ValueField valueField = new ValueField();
	FlagsField flagsField = new FlagsField(true);
	ExtensionsField extensionsField = new ExtensionsField();
	OptionalField optionalField = new OptionalField();
	TrailerField trailerField = new TrailerField();

	public CompositeMessage()
	{
		tag = 48;

		extensionsField.tag = 160;
		optionalField.setPresent(false);
	}

	@Override
	public void encode(DerStream stream) throws ExceptionFormatter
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
		stream.append(localStream.getBuffer(),
				  localStream.getStart(),
				  localStream.getEnd(),
				  localStream.getPosition());
	}

	@Override
	public void decode(DerStream stream) throws ExceptionFormatter
	{
		DerStream localStream = stream.readNested();
		verifyTag(localStream);

		nameField.decode(localStream);
		valueField.decode(localStream);
		flagsField.decode(localStream);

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

		localStream.finish();
	}
}
