/*
 * Reads the dynamic Huffman header of a DEFLATE block into literal/length and distance code-length
 * arrays. readDynamicHeader runs a state machine whose cases fall through in order: the three
 * counts, the code-length code lengths, then the run-length coded lengths decoded by
 * decodeCodeLengths. Progress lives in state, position, nextStep and symbol, so the next call
 * starts from the saved step. getLiteralTable and getDistanceTable build tables from arrays that
 * exist only once case 4 has run to its end.
 */
package ValviTec;

public class InflateBlockDecoder {
	/**
	 * Shared by all instances and refilled with the same order by each constructor.
	 */
	private static int[] codeLengthOrder = new int[19];
	private int literalCount;
	private int distanceCount;
	private byte[] literalLengths;
	private byte[] allLengths;
	private byte[] codeLengths;
	private byte[] distanceLengths;
	private HuffmanTable codeLengthTable;
	/**
	 * 6 means the next symbol must still be decoded, 7 that the current symbol is decoded and its
	 * repeat bits are still to read, matching STATE_SYMBOL and STATE_REPEAT.
	 */
	int nextStep;
	int symbol;
	byte flag = 0;
	private static final int STATE_INITIAL = 0;
	private static final int STATE_LITERAL_COUNT = 1;
	private static final int STATE_DISTANCE_COUNT = 2;
	private static final int STATE_CODE_COUNT = 3;
	private static final int STATE_CODE_LENGTH_READ = 4;
	private static final int STATE_CODE_LENGTH_DECODE = 5;
	private static final int STATE_SYMBOL = 6;
	private static final int STATE_REPEAT = 7;
	int state;
	int position;
	int codeLengthCount;

	public int[] buildCodeLengthOrder() {
		int[] order = new int[]{16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
		return order;
	}

	public InflateBlockDecoder() {
		codeLengthOrder = this.buildCodeLengthOrder();
		this.state = 0;
	}

	boolean decodeCodeLengths(BitInputStream reader, byte[] lengths, HuffmanTable table) throws ArrayIndexOutOfBoundsException {
		while(this.position < lengths.length) {
			if(this.nextStep == 6) {
				this.symbol = table.decodeSymbol(reader);
				if(this.symbol == -1) {
					return false;
				}

				this.nextStep = 7;
			}

			switch(this.symbol) {
			case 16:
				// At position 0 there is no previous length; the index error surfaces from
				// readDynamicHeader as error 101.
				byte previous = lengths[this.position - 1];
				// Symbol 16 repeats the previous length 3 to 6 times; a sum of 2 means the reader
				// returned -1, and nextStep stays 7 so the symbol is not decoded again.
				int count = 3 + reader.tryReadBits(2);
				if(count == 2) {
					return false;
				}

				this.nextStep = 6;

				for(int index = 0; index < count; ++index) {
					lengths[this.position++] = previous;
				}
				break;
			case 17:
				count = 3 + reader.tryReadBits(3);
				if(count == 2) {
					return false;
				}

				this.nextStep = 6;

				for(int index = 0; index < count; ++index) {
					lengths[this.position++] = 0;
				}
				break;
			case 18:
				// Symbol 18 writes 11 to 138 zeros and symbol 17 writes 3 to 10; a run past the
				// end of lengths also ends in error 101.
				count = 11 + reader.tryReadBits(7);
				if(count == 10) {
					return false;
				}

				this.nextStep = 6;

				for(int index = 0; index < count; ++index) {
					lengths[this.position++] = 0;
				}
				break;
			default:
				lengths[this.position++] = (byte)this.symbol;
				this.nextStep = 6;
			}
		}

		return true;
	}

	public void readDynamicHeader(BitInputStream reader) throws CrmException2 {
		try {
			switch(this.state) {
			case 0:
				// Five bits give 257 to 288 codes; 256 only arises from a -1 read, handled as out
				// of input.
				this.literalCount = reader.readBits(5) + 257;
				if(this.literalCount == 256) {
					throw new CrmException2(130, "Out of input");
				}
				this.state = 1;
			case 1:
				this.distanceCount = reader.readBits(5) + 1;
				if(this.distanceCount == 0) {
					throw new CrmException2(130, "Out of input");
				}
				this.state = 2;
				// One array covers both alphabets, so a repeat run can continue across the
				// boundary into distance lengths.
				this.allLengths = new byte[this.literalCount + this.distanceCount];
			case 2:
				this.codeLengthCount = reader.readBits(4) + 4;
				if(this.codeLengthCount == 3) {
					throw new CrmException2(130, "Out of input");
				}
				this.codeLengths = new byte[19];
				this.position = 0;
				this.state = 3;
			case 3:
				while(this.position < this.codeLengthCount) {
					int length = reader.tryReadBits(3);
					if(length == -1) {
						throw new CrmException2(130, "Out of input");
					}

					// Lengths arrive in the fixed DEFLATE order, so position 0 fills slot 16;
					// slots past codeLengthCount stay zero.
					this.codeLengths[codeLengthOrder[this.position]] = (byte)length;
					++this.position;
				}

				this.codeLengthTable = new HuffmanTable(this.codeLengths);
				this.position = 0;
				this.state = 4;
				this.nextStep = 6;
			case 4:
				if(!this.decodeCodeLengths(reader, this.allLengths, this.codeLengthTable)) {
					throw new CrmException2(130, "Out of input");
				}

				this.literalLengths = new byte[this.literalCount];
				this.distanceLengths = new byte[this.distanceCount];
				System.arraycopy(this.allLengths, 0, this.literalLengths, 0, this.literalLengths.length);
				System.arraycopy(this.allLengths, this.literalLengths.length, this.distanceLengths, 0, this.distanceLengths.length);
			default:
			}
		} catch (Exception exception) {
			if(exception instanceof CrmException2) {
				throw (CrmException2)exception;
			} else {
				throw new CrmException2(101, "Error in file header");
			}
		}
	}

	public HuffmanTable getLiteralTable() throws CrmException2 {
		return new HuffmanTable(this.literalLengths);
	}

	public HuffmanTable getDistanceTable() throws CrmException2 {
		return new HuffmanTable(this.distanceLengths);
	}
}
