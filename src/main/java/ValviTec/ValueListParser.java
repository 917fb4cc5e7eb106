package ValviTec;

import java.util.Vector;

/**
 * Tokenizes lists such as "<type> value" separated by ',' or ';'. State 0 is between items, 1
 * reads a type or an untyped value, and 2 reads a value after its type.
 */
class ValueListParser {
	private int state = 0;
	private int position = 0;
	private int length = 0;
	private char[] chars = null;

	private String value = "";
	private String type = "";

	/**
	 *
	 * Set a list of values and and types, e.g. "<type1> Value1, <type2> Value2, ..."
	 * To set a lookup in Microsoft CRM, the address might look like "'<entitytype1>' entityid, '<entitytype2>' entityid"
	 * and the caption for the combobox, "entityname, entityname"
	 *
	 */
	public static void setItems(Vector items, String itemsCSV, int aType) {
		// remove values with the same type
		for( int i = items.size() - 1; i >= 0 ; i--)
			if ( ((ValueItem) items.get(i) ).getType() == aType)
				items.removeElementAt(i);
		// parse the list
		ValueListParser listParser = new ValueListParser(itemsCSV);
		// Existing items of aType were removed above, so this replaces them. Items of other types
		// stay untouched.
		while (listParser.advance())
			items.add(new ValueItem(listParser.getType(), listParser.getValue(), "", aType));
	}

	/**
	 * Opposite of setItems
	 */
	public static String joinItems(Vector items, int aType)
	{
		// Only values are joined and types are dropped, so a list with types does not round-trip.
		StringBuffer addressCSV = new StringBuffer();
		for (int i = 0; i < items.size(); i++) {
			ValueItem item = (ValueItem) items.elementAt(i);
			if (item.getType() == aType) {
				if (addressCSV.length() != 0)
					addressCSV.append(", ");
				addressCSV.append(item.getValue());
			}
		}

		return addressCSV.toString();
	}

	/**
	 * create new ValueListParser
	 * @param theList the list of values as a comma separated string <type1> value1,<type2> value2 ...
	 */
	ValueListParser(String theList) {
		chars = theList.toCharArray();
		length = chars.length;
	}

	/**
	 * advance to the next value
	 */
	public boolean advance() {
	int lastNw = 0;					// position after the last non-whitespace character
	int firstNw = 0;				// position of the first non-whitespace character

		if (position == length)
			return false;
		value = "";
		type = "";

		firstNw = position;
		lastNw = position;

		boolean doubleQuote = false;

		while (position < length) {
			char c = chars[position++];

			if (Character.isWhitespace(c))
				continue;

			switch(state) {
				// Falls through into case 1 so the item's first character is processed there.
				case 0: {
					if (c == ',' || c == ';')
						continue;
					firstNw = position - 1;
					state = 1;
				}
				case 1: {
					// '<' starts a value only after some type text and outside quotes. Quotes
					// around the type are stripped.
					if (c == '<' && lastNw > firstNw && doubleQuote == false) {
						if(chars[firstNw] == '\"') firstNw ++;
						if(chars[lastNw - 1] == '\"') lastNw--;
						type = new String(chars, firstNw, lastNw - firstNw);
						firstNw = position - 1;
						state = 2;
					}
					else if (!Character.isWhitespace(c)) {
						if ( c == '\"') doubleQuote = ! doubleQuote;

						// ';' ends an item even inside quotes; ',' ends it only outside quotes.
						if (( doubleQuote == false && c == ',') || c == ';') {
							if(chars[firstNw] == '<') firstNw ++;
							if(chars[lastNw - 1] == '>') lastNw--;

							value = new String(chars, firstNw, lastNw - firstNw);
							state = 0;
							return true;
						}
						// Inside quotes a backslash skips the next character.
						if (c == '\\' && doubleQuote && position < length)
							position ++;
					}

					lastNw = position;
					break;
				}
				case 2:
					if (Character.isWhitespace(c) || !(c == ',' || c == ';') ) {
						lastNw = position;
						continue;
					}
					if(chars[firstNw] == '<') firstNw ++;
					if(chars[lastNw - 1] == '>') lastNw--;
					value = new String(chars, firstNw, lastNw - firstNw);

					state = 0;
					return true;
			}
		}

		// An item without a trailing separator still counts. For example, "a, b" yields "a", then
		// "b".
		if (firstNw != lastNw) {
			if(chars[firstNw] == '<') firstNw ++;
			if(chars[lastNw - 1] == '>') lastNw--;
			value = new String(chars, firstNw, lastNw - firstNw);
		}
		return firstNw != lastNw;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}


}
