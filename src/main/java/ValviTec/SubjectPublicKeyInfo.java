/*
 * Encodes and decodes a sequence of an algorithm identifier followed by a bit string holding a
 * public key. Decoding returns early if either part was not decoded, and requires the bit string's
 * first byte to be zero before stripping it. It then picks a parser by the identifier's OID: two
 * known OIDs are parsed into structures, a third keeps the bit string itself, and any other
 * throws.
 */
package ValviTec;

class SubjectPublicKeyInfo extends AbstractSequenceItem
{
	PaddedBlockFilter algorithmId;
	DerBitString publicKey;
	AbstractSequenceItem parsedKey = null;
	public SubjectPublicKeyInfo()
	{
		algorithmId = new PaddedBlockFilter();
		publicKey = new DerBitString();
		tag = 0x30;
	}
	@Override
	public void encode(DerStream stream) throws CrmException2
	{
		DerStream cm = new DerStream();
		algorithmId.encode(cm);
		publicKey.encode(cm);
		cm.wrap(tag);
		stream.write(cm.toByteArray());
	}

	@Override
	protected int decodeContent(byte[] dm, int ix)
	{
		ix = algorithmId.decode(dm, ix);
		if (!algorithmId.decoded)
		{
			return ix;
		}
		ix = publicKey.decode(dm, ix);
		if (!publicKey.decoded)
		{
			return ix;
		}

		byte[] pkey = publicKey.data;

		// The leading byte counts unused bits and must be zero
		if (pkey[0] != 0x00)
		{
			throw new CrmException2(225, "Unrecognized public key format.");
		}

		byte[] lm = new byte[pkey.length - 1];
		System.arraycopy(pkey, 1, lm, 0, lm.length);

		if (algorithmId.headerCoder.oid.equals("1.2.840.113549.1.1.1"))
		{
			parsedKey = new SequenceCodec();
			parsedKey.decode(lm, 0);
		}
		else if (algorithmId.headerCoder.oid.equals("1.2.840.10040.4.1"))
		{
			parsedKey = new DerElement();
			parsedKey.decode(lm, 0);
		}
		else if (algorithmId.headerCoder.oid.equals("1.2.840.10045.2.1"))
		{
			// For this identifier, the bit string object itself serves as the parsed key, and the
			// stripped copy lm is not used.
			parsedKey = publicKey;
		}
		else 
		{
			throw new CrmException2(225, "Unrecognized public key format.");
		}

		return decodeEnd(dm, ix);
	}
}
