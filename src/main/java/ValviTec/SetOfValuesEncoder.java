/*
 * Encodes each item in list order into a private stream, wraps it with tag 49 and writes the bytes
 * out. Items that are not AbstractSequenceItem cause error 222.
 */
package ValviTec;

class SetOfValuesEncoder extends AbstractSequence
{
	public SetOfValuesEncoder()
	{
		tag = 49;
	}

	@Override
	public void encode(DerStream stream)
		throws CrmException2
	{
		DerStream localStream = new DerStream();

		for (int i = 0; i < items.size(); i++)
		{
			if (!(items.get(i) instanceof AbstractSequenceItem))
				throw new CrmException2(222, "Type validation error in SetOfAbstractSequenceItems.");

			((AbstractSequenceItem)items.get(i)).encode(localStream);
		}

		localStream.wrap(tag);
		stream.write(localStream.toByteArray());
	}

	@Override
	protected AbstractSequenceItem createItem()
	{
		return new AbstractSequenceItem();
	}
}
