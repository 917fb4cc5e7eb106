package ValviTec;

class SetOfValuesEncoder extends AbstractSequence
{
	public SetOfValuesEncoder()
	{
		typeTag = 49;
	}

	@Override
	public void encodeValues(EncodingBuffer stream)
		throws SequenceEncodingException
	{
		EncodingBuffer localStream = new EncodingBuffer();

		for (int i = 0; i < items.size(); i++)
		{
			if (!(items.get(i) instanceof AttributeValue))
				throw new SequenceEncodingException(222, "Type validation error in SetOfAttributeValues.");

			((AttributeValue)items.get(i)).encode(localStream);
		}

		localStream.wrapWithTag(typeTag);
		stream.append(localStream.toByteArray());
	}

	@Override
	protected AbstractSequenceItem newValue()
	{
		return new AttributeValue();
	}
}
