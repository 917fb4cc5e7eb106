/*
 * Growable byte buffer: the first count bytes of buf are the content, and the rest is spare room.
 * Appends, replacements and removals change buf and count in place, and ensureCapacity grows the
 * array whenever an edit needs more room. Text is encoded and decoded with charsetName through
 * CharsetCodec, so setCharset must come before appendString, setText or decode. The static search
 * and compare helpers work on any array, and the instance versions apply them to buf up to count.
 */
package ValviTec;

class ByteArrayBuilder
{
	/**
	 * The array starts at 256 bytes, but only indices below count hold data.
	 */
	private byte[] buf = new byte[256];
	private int count;
	private String charsetName;
	private int capacity = -1;

	ByteArrayBuilder()
	{
	}

	ByteArrayBuilder(byte[] data)
	{
		this(data, 0, data.length);
	}

	ByteArrayBuilder(byte[] input, int offset, int length)
	{
		setBytes(input, offset, length);
	}

	ByteArrayBuilder setCharset(String charsetName)
	{
		this.charsetName = charsetName;
		return this;
	}

	void reset()
	{
		count = 0;
		if(this.capacity != -1 && this.buf.length != this.capacity)
		{
			this.buf = new byte[this.capacity];
		}
	}

	ByteArrayBuilder setBytes(byte[] input, int offset, int length)
	{
		// Data is copied into the current array only when it fits with room to spare. Otherwise
		// the array is replaced by an exact-size copy, so the next append grows it again. For
		// example, setting 300 bytes on the starting 256-byte array leaves buf.length equal to
		// 300.
		if(buf.length > length)
		{
			System.arraycopy(input, offset, buf, 0, length);
		}
		else
		{
			buf = ByteUtil.copy(input, offset, length);
		}
		this.count = length;
		return this;
	}

	ByteArrayBuilder setBytes(byte[] input, int length)
	{
		return setBytes(input, 0, length);
	}

	ByteArrayBuilder setBytes(byte[] input)
	{
		return setBytes(input, input.length);
	}

	ByteArrayBuilder appendString(String string) throws CrmException2
	{
		return appendBytes(CharsetCodec.encode(string, charsetName));
	}

	/**
	 * Clears the content first, so the result holds only the encoded string.
	 */
	ByteArrayBuilder setText(String string) throws CrmException2
	{
		reset();
		return appendString(string);
	}

	ByteArrayBuilder appendBytes(byte[] input)
	{
		return appendBytes(input, 0, input.length);
	}

	/**
	 * The end index is exclusive, so appendBytes(x, 2, 5) copies three bytes. A null input is
	 * ignored and the builder is returned unchanged.
	 */
	ByteArrayBuilder appendBytes(byte[] input, int start, int end)
	{
		if(input != null)
		{
			int length = end - start;
			ensureCapacity(length);
			System.arraycopy(input, start, buf, count, length);
			count += length;
		}
		return this;
	}

	ByteArrayBuilder appendInt(int value)
	{
		return appendBytes(ByteUtil.intToBytes(value));
	}

	ByteArrayBuilder appendByte(byte input)
	{
		ensureCapacity(1);
		buf[count++] = input;
		return this;
	}

	/**
	 * The tail from end onward is shifted down over the removed range. A range that is empty,
	 * reversed or past count does nothing, which is why truncate with newLength at or above count
	 * leaves the content alone.
	 */
	ByteArrayBuilder removeRange(int start, int end)
	{
		if(0 <= start && start < end && end <= count)
		{
			System.arraycopy(buf, end, buf, start, count - end);
			count -= end - start;
		}
		return this;
	}

	ByteArrayBuilder truncate(int newLength)
	{
		return removeRange(newLength, count);
	}

	/**
	 * Each match is replaced by first moving the tail by the length difference and then writing
	 * the replacement over the opening. Example: count 10, a 2-byte match at 3, a 4-byte
	 * replacement. The length difference is 2, so bytes 5..9 move to 7..11 and count becomes 12.
	 * Searching resumes after the inserted bytes, so a replacement that contains the search bytes
	 * is not matched again. A start outside 0..count-1 does nothing.
	 */
	ByteArrayBuilder replaceFrom(byte[] search, byte[] replace, int start)
	{
		if(0 <= start && start < count)
		{
			for(;;)
			{
				int foundAt = indexOf(search, start);
				if(foundAt == -1)
				{
					break;
				}
				int searchEnd = foundAt + search.length;
				int replaceEnd = foundAt + replace.length;
				int length = replaceEnd - searchEnd;
				ensureCapacity(length);
				System.arraycopy(buf, searchEnd, buf, replaceEnd, count - searchEnd);
				System.arraycopy(replace, 0, buf, foundAt, replace.length);
				start = foundAt + replace.length;
				count += length;
			}
		}
		return this;
	}

	ByteArrayBuilder replaceAll(byte[] search, byte[] replace)
	{
		return replaceFrom(search, replace, 0);
	}

	/**
	 * Grows to the needed size plus a quarter, keeping the first count bytes. For example, count
	 * 256 plus 10 more bytes needs 266, so the new array has 332 bytes. A zero or negative length
	 * never grows the array. Running out of heap is reported as CrmException2.
	 */
	private void ensureCapacity(int length)
	{
		int requiredLength = count + length;
		if(buf.length < requiredLength)
		{
			try
			{
				byte[] newBuf = new byte[requiredLength + (requiredLength / 4)];
				System.arraycopy(buf, 0, newBuf, 0, count);
				buf = newBuf;
			}
			catch(OutOfMemoryError ex)
			{
				throw new CrmException2("Java heap space out of memory.");
			}
		}
	}

	static boolean startsWith(byte[] input, byte[] prefix)
	{
		if(input.length < prefix.length)
		{
			return false;
		}
		for(int i = 0; i < prefix.length; i++)
		{
			if(input[i] != prefix[i])
			{
				return false;
			}
		}
		return true;
	}

	static boolean endsWith(byte[] input, byte[] suffix)
	{
		if(input.length < suffix.length)
		{
			return false;
		}
		for(int i = 1; i <= suffix.length; i++)
		{
			if(input[input.length - i] != suffix[suffix.length - i])
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * revStart is the exclusive end of the searched region, and max is one past the last start
	 * position where sub still fits. An empty sub, or a sub longer than the region, returns -1.
	 */
	static int indexOf(byte[] input, byte[] sub, int fromIndex, int revStart)
	{
		int max = revStart - sub.length + 1;
		if(sub.length == 0 || max < 0)
		{
			return -1;
		}
		byte leadingChar = sub[0];
		for(int i = fromIndex; i < max; i++)
		{
			if(input[i] == leadingChar)
			{
				int subIndex = 1;
				while(subIndex < sub.length && input[i+subIndex] == sub[subIndex])
				{
					subIndex++;
				}
				if(subIndex >= sub.length)
					return i;
			}
		}
		return -1;
	}

	int indexOf(byte[] sub, int startIndex)
	{
		return indexOf(buf, sub, startIndex, count);
	}

	int indexOf(byte[] sub)
	{
		return indexOf(buf, sub, 0, count);
	}

	/**
	 * Scans backward from the last start position at which sub fits within startIndex, stopping
	 * before revStart. For input length 10 and a 3-byte sub, positions 7 down to 0 are checked.
	 */
	static int lastIndexOf(byte[] input, byte[] sub, int startIndex, int revStart)
	{
		int min = (startIndex - (sub.length - 1));
		if(min < 0)
		{
			return -1;
		}
		byte lastChar = sub[0];
		for(int i = min; i > revStart; i--)
		{
			if(input[i] == lastChar)
			{
				int subIndex = 1;
				while(subIndex < sub.length && input[i+subIndex] == sub[subIndex])
				{
					subIndex++;
				}
				if(subIndex >= sub.length)
					return i;
			}
		}
		return -1;
	}

	static int lastIndexOf(byte[] input, byte[] sub)
	{
		return lastIndexOf(input, sub, input.length - 1, -1);
	}

	int lastIndexOf(byte[] sub)
	{
		return lastIndexOf(buf, sub, count - 1, -1);
	}

	byte byteAt(int index)
	{
		return buf[index];
	}

	/**
	 * Returns a new array of exactly count bytes, so later edits do not affect it.
	 */
	byte[] toByteArray()
	{
		byte[] output = new byte[count];
		System.arraycopy(buf, 0, output, 0, count);
		return output;
	}

	byte[] subArray(int start, int end)
	{
		byte[] sub = new byte[end-start];
		System.arraycopy(buf, start, sub, 0, end-start);
		return sub;
	}

	byte[] subArrayFrom(int start)
	{
		return subArray(start, count);
	}

	int size()
	{
		return count;
	}

	static boolean contentEquals(byte[] input1, byte[] input2)
	{
		if(input1 == null || input2 == null || input1.length != input2.length)
		{
			return false;
		}
		for(int i = 0; i < input1.length; i++)
		{
			if(input1[i] != input2[i])
				return false;
		}
		return true;
	}

	/**
	 * Negative start indices are clamped to 0 rather than rejected. The match fails if either
	 * region holds fewer than matchLength bytes.
	 */
	static boolean regionMatches(byte[] array1, int startIndex1, byte[] array2, int startIndex2, int matchLength)
	{
		if(array1 == null || array2 == null)
		{
			return false;
		}
		if(startIndex1 < 0)
		{
			startIndex1 = 0;
		}
		if(startIndex2 < 0)
		{
			startIndex2 = 0;
		}
		if((array1.length - startIndex1) < matchLength || (array2.length - startIndex2) < matchLength)
		{
			return false;
		}
		for(int i = 0; i < matchLength; i++)
		{
			if(array1[startIndex1 + i] != array2[startIndex2 + i])
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString()
	{
		return ByteUtil.toDisplayString(buf, 0, count);
	}

	public String decode() throws CrmException2
	{
		return CharsetCodec.decodeRange(buf, 0, count, charsetName);
	}
}
