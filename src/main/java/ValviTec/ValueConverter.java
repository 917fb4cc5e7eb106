package ValviTec;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

class ValueConverter {
	/**
	 * 86,400,000 milliseconds per day times TICKS_PER_MILLISECOND.
	 */
	private final static long TICKS_PER_DAY = 864000000000L;
	private final static long TICKS_PER_MILLISECOND = 10000;
	/**
	 * Within-day units per millisecond in the day/tick format: encodeDateTicks multiplies
	 * milliseconds by it and decodeDateTicks divides by it.
	 */
	private final static double TIME_SCALE = 0.3;
	/**
	 * Base added for the day/minute and day/tick formats; the day and time formats use ZERO_TICKS
	 * instead and count from the tick origin itself.
	 */
	private final static long DOTNET_EPOCH_TICKS = 599266080000000000L;
	private final static long ZERO_TICKS = 0L;

	/**
	 * Adds the fixed millisecond offset, then scales to ticks; fromDotNetTicks divides first, so
	 * sub-millisecond ticks are lost on the way back.
	 */
	private static long toDotNetTicks(long javaValue) {
		return (javaValue + 62135596800000L) * TICKS_PER_MILLISECOND;
	}

	private static long fromDotNetTicks(long dotNetValue) {
		return (dotNetValue / TICKS_PER_MILLISECOND) - 62135596800000L;
	}

	/**
	 * Bytes 0-1 hold a little-endian day count and bytes 2-3 hold minutes within the day, each
	 * minute being 600,000,000 ticks (60,000 ms). Day 1 with minute 90 gives 864,000,000,000 +
	 * 54,000,000,000 ticks before DOTNET_EPOCH_TICKS is added. A short array fails with an index
	 * exception, which is rethrown as CodedException.
	 */
	public static Date decodeDateMinutes(byte[] data) throws CodedException {
		Date result = null;

		try {
			int local = 0;

			// Shifting a negative byte sign-extends it, and the mask keeps only the shifted 8
			// bits, so 0x80 and above read as unsigned.
			local = (0xFF & data[0]) | ((0xFF00 & data[1] << 8));
			long localTime1 = local * TICKS_PER_DAY;

			local = (0xFF & data[2]) | ((0xFF00 & data[3] << 8));
			long localTime2 = (long) (local + 0.5) * 600000000L;

			long localTime = localTime1 + localTime2;

			GregorianCalendar localCalendar = new GregorianCalendar();
			long utcTime = localTime + DOTNET_EPOCH_TICKS;
			localCalendar.setTimeInMillis(fromDotNetTicks(utcTime));
			result = localCalendar.getTime();
		} catch (Exception e) {
			throw new CodedException(0, CrmException2.messageOf(e));
		}

		return result;
	}

	/**
	 * Bytes 0-3 hold an unsigned day count and bytes 4-7 hold a within-day count in units of 1/0.3
	 * ms. 300 units give 300 / 0.3 = 1000 ms, which is rounded and becomes 10,000,000 ticks.
	 */
	public static Date decodeDateTicks(byte[] data) throws CodedException {
		Date result = null;

		try {
			long local = 0;

			local = (0xFF & data[0]) | ((0xFF00 & data[1] << 8)) |
					((0xFF0000 & data[2] << 16)) | ((0xFF000000L & data[3] << 24));
			long localTime1 = local * TICKS_PER_DAY;

			local = (0xFF & data[4]) | ((0xFF00 & data[5] << 8)) |
					((0xFF0000 & data[6] << 16)) | ((0xFF000000L & data[7] << 24));
			long localTime2 = (long) (local / TIME_SCALE + 0.5) * TICKS_PER_MILLISECOND;

			long localTime = localTime1 + localTime2;

			GregorianCalendar localCalendar = new GregorianCalendar();
			long utcTime = localTime + DOTNET_EPOCH_TICKS;
			localCalendar.setTimeInMillis(fromDotNetTicks(utcTime));
			result = localCalendar.getTime();
		} catch (Exception e) {
			throw new CodedException(0, CrmException2.messageOf(e));
		}

		return result;
	}

	/**
	 * Reads three bytes of day count with no time part, counted from tick zero.
	 */
	public static Date decodeDateDays(byte[] data) throws CodedException {
		Date result = null;

		try {
			int local = 0;

			local = (0xFF & data[0]) | ((0xFF00 & data[1] << 8)) |
					((0xFF0000 & data[2] << 16));
			long localTime1 = local * TICKS_PER_DAY;

			long localTime = localTime1;

			GregorianCalendar localCalendar = new GregorianCalendar();
			long utcTime = localTime + ZERO_TICKS;
			localCalendar.setTimeInMillis(fromDotNetTicks(utcTime));
			result = localCalendar.getTime();
		} catch (Exception e) {
			throw new CodedException(0, CrmException2.messageOf(e));
		}

		return result;
	}

	/**
	 * The byte width follows optionSize: 3 bytes up to 2, 4 bytes up to 4, otherwise 5. The count
	 * is scaled by 10^(7 − optionSize), so with optionSize 2 a count of 150 becomes 15,000,000
	 * ticks, or 1,500 ms. The date part is tick zero.
	 */
	public static Date decodeTimeShort(byte[] data, short optionSize) throws CodedException {
		Date result = null;
		
		try {
			long lengthValue;

			if (optionSize <= 2) {
				lengthValue = (0xFF & data[0]) | ((0xFF00 & data[1] << 8)) |
					((0xFF0000 & data[2] << 16));
			} else if (optionSize <= 4) {
				lengthValue = (0xFF & data[0]) | ((0xFF00 & data[1] << 8)) |
					((0xFF0000 & data[2] << 16)) | ((0xFF000000L & data[3] << 24));
			} else {
				lengthValue = (0xFF & data[0]) | ((0xFF00 & data[1] << 8)) |
					((0xFF0000 & data[2] << 16)) | ((0xFF000000L & data[3] << 24)) |
					((0xFF00000000L & ((long)data[4]) << 32));
			}

			long localTime = (long) (lengthValue * Math.pow(10, 7 - optionSize));

			GregorianCalendar localCalendar = new GregorianCalendar();
			long utcTime = localTime + ZERO_TICKS;
			localCalendar.setTimeInMillis(fromDotNetTicks(utcTime));
			result = localCalendar.getTime();
		} catch (Exception e) {
			throw new CodedException(0, CrmException2.messageOf(e));
		}
		
		return result;
	}

	/**
	 * Reads the same time field as decodeTimeShort, followed at offset 3, 4 or 5 by a 3-byte day
	 * count; both parts are added as ticks from tick zero.
	 */
	public static Date decodeTimeOffset(byte[] data, short optionSize) throws CodedException {
		Date result = null;
		
		try {
			long lengthValue;
			int offset;

			if (optionSize <= 2) {
				lengthValue = (0xFF & data[0]) | ((0xFF00 & data[1] << 8)) |
				((0xFF0000 & data[2] << 16));
				offset = 3;
			} else if (optionSize <= 4) {
				lengthValue = (0xFF & data[0]) | ((0xFF00 & data[1] << 8)) |
					((0xFF0000 & data[2] << 16)) | ((0xFF000000L & data[3] << 24));
				offset = 4;
			} else {
				lengthValue = (0xFF & data[0]) | ((0xFF00 & data[1] << 8)) |
					((0xFF0000 & data[2] << 16)) | ((0xFF000000L & data[3] << 24)) |
					((0xFF00000000L & ((long)data[4]) << 32));
				offset = 5;
			}

			long localTime1 = (long) (lengthValue * Math.pow(10, 7 - optionSize));

			int local = 0;
			local = ((0xFF & data[offset])) |
				((0xFF00 & data[offset+1] << 8)) |
				((0xFF0000 & data[offset+2] << 16));
			long localTime2 = local * TICKS_PER_DAY;

			long localTime = localTime1 + localTime2;

			GregorianCalendar localCalendar = new GregorianCalendar();
			long utcTime = localTime + ZERO_TICKS;
			localCalendar.setTimeInMillis(fromDotNetTicks(utcTime));
			result = localCalendar.getTime();
		} catch (Exception e) {
			throw new CodedException(0, CrmException2.messageOf(e));
		}
		
		return result;
	}

	/**
	 * The within-day remainder comes from the tick count before the base is subtracted, and the
	 * day count comes from the rebased value minus that remainder. The minute count is an integer
	 * division by 600,000,000, so seconds are dropped. Only the low 16 bits of each count are
	 * written.
	 */
	public static byte[] encodeDateMinutes(Date value) throws CodedException {
		byte[] result = null;
		
		try {
			result = new byte[4];

			GregorianCalendar localCalendar = new GregorianCalendar();
			localCalendar.setTime(value);
			long utcTime = toDotNetTicks(localCalendar.getTimeInMillis());
			long localTime = utcTime - DOTNET_EPOCH_TICKS;

			long reminder = utcTime % TICKS_PER_DAY;
			int localTime1 = (int) ((localTime - reminder) / TICKS_PER_DAY);
			long localTime2 = (long) (reminder / 600000000L + 0.5);

			result[0] = (byte) ((localTime1) & 0xFF);
			result[1] = (byte) ((localTime1 >> 8) & 0xFF);
			result[2] = (byte) ((localTime2) & 0xFF);
			result[3] = (byte) ((localTime2 >> 8) & 0xFF);
		} catch (Exception e) {
			throw new CodedException(0, CrmException2.messageOf(e));
		}

		return result;
	}

	/**
	 * Writes only the 3-byte day count; any time of day is discarded.
	 */
	public static byte[] encodeDateDays(Date value) throws CodedException {
		byte[] result = null;

		try {
			result = new byte[3];

			GregorianCalendar localCalendar = new GregorianCalendar();
			localCalendar.setTime(value);
			long utcTime = toDotNetTicks(localCalendar.getTimeInMillis());
			long localTime = utcTime - ZERO_TICKS;

			long reminder = utcTime % TICKS_PER_DAY;
			int localTime1 = (int) ((localTime - reminder) / TICKS_PER_DAY);
			long localTime2 = (long) (reminder / 10000 * TIME_SCALE + 0.5);

			result[0] = (byte) ((localTime1) & 0xFF);
			result[1] = (byte) ((localTime1 >> 8) & 0xFF);
			result[2] = (byte) ((localTime1 >> 16) & 0xFF);
		} catch (Exception e) {
			throw new CodedException(0, CrmException2.messageOf(e));
		}

		return result;
	}

	/**
	 * Writes 4 bytes of day count, then 4 bytes of milliseconds into the day times 0.3, rounded;
	 * 1000 ms gives 300.5, which is stored as 300.
	 */
	public static byte[] encodeDateTicks(Date value) throws CodedException {
		byte[] result = null;

		try {
			result = new byte[8];

			GregorianCalendar localCalendar = new GregorianCalendar();
			localCalendar.setTime(value);
			long utcTime = toDotNetTicks(localCalendar.getTimeInMillis());
			long localTime = utcTime - DOTNET_EPOCH_TICKS;

			long reminder = utcTime % TICKS_PER_DAY;
			int localTime1 = (int) ((localTime - reminder) / TICKS_PER_DAY);
			long localTime2 = (long) (reminder / 10000 * TIME_SCALE + 0.5);

			result[0] = (byte) ((localTime1) & 0xFF);
			result[1] = (byte) ((localTime1 >> 8) & 0xFF);
			result[2] = (byte) ((localTime1 >> 16) & 0xFF);
			result[3] = (byte) ((localTime1 >> 24) & 0xFF);
			result[4] = (byte) ((localTime2) & 0xFF);
			result[5] = (byte) ((localTime2 >> 8) & 0xFF);
			result[6] = (byte) ((localTime2 >> 16) & 0xFF);
			result[7] = (byte) ((localTime2 >> 24) & 0xFF);
		} catch (Exception e) {
			throw new CodedException(0, CrmException2.messageOf(e));
		}

		return result;
	}

	/**
	 * Keeps only the ticks within the day, scales them by 10^(optionSize − 7) and writes 3, 4 or 5
	 * little-endian bytes by decodeTimeShort's width rule. With optionSize 2, a remainder of
	 * 15,000,000 ticks becomes 150, written as 150, 0, 0. Bits above the width are dropped.
	 */
	public static byte[] encodeTimeShort(Date value, short optionSize) throws CodedException {
		byte[] result = null;
		
		try {
			long utcTime = toDotNetTicks(value.getTime());
			long reminder = utcTime % TICKS_PER_DAY;
			long localTime = (long) (reminder * Math.pow(10, optionSize - 7));

			if (optionSize <= 2) {
				result = new byte[3];

				result[0] = (byte) ((localTime) & 0xFF);
				result[1] = (byte) ((localTime >> 8) & 0xFF);
				result[2] = (byte) ((localTime >> 16) & 0xFF);
			} else if (optionSize <= 4) {
				result = new byte[4];

				result[0] = (byte) ((localTime) & 0xFF);
				result[1] = (byte) ((localTime >> 8) & 0xFF);
				result[2] = (byte) ((localTime >> 16) & 0xFF);
				result[3] = (byte) ((localTime >> 24) & 0xFF);
			} else {
				result = new byte[5];

				result[0] = (byte) ((localTime) & 0xFF);
				result[1] = (byte) ((localTime >> 8) & 0xFF);
				result[2] = (byte) ((localTime >> 16) & 0xFF);
				result[3] = (byte) ((localTime >> 24) & 0xFF);
				result[4] = (byte) ((localTime >> 32) & 0xFF);
			}
		} catch (Exception e) {
			throw new CodedException(0, CrmException2.messageOf(e));
		}

		return result;
	}

	/**
	 * A null value fails in toString and is rethrown as CodedException.
	 */
	public static String toText(Object value) throws CodedException {
		String result = null;

		try {
			if (value instanceof String) {
				result = (String) (value);
			} else {
				result = value.toString();
			}
		} catch (Exception e) {
			throw new CodedException(0, CrmException2.messageOf(e));
		}

		return result;
	}

	/**
	 * A byte array is returned as is, and a String goes through ByteDecoder with the default
	 * encoding. Integer types become big-endian bytes with leading zero bytes removed: 258 gives
	 * {0x01, 0x02}, zero gives an empty array, and a negative number keeps all 8 bytes.
	 */
	public static byte[] toBinary(Object value) throws CodedException {
		byte[] result = null;

		long tempValue = 0;

        if (value instanceof byte[]) {
        	result = (byte[]) value;
        } else if (value instanceof String) {
        	try {
				result = ByteDecoder.decode((String) value, TextEncodings.defaultEncoding);
			} catch (IOException e) {
				throw new CodedException(0, CrmException2.messageOf(e));
			}
        } else if (value instanceof String) {
        	tempValue = Long.parseLong((String) value);
        } else if (value instanceof Byte) {
        	tempValue = (long) ((Byte) value).byteValue();
        } else if (value instanceof Long) {
            tempValue = (Long) value;
        } else if (value instanceof Short) {
        	tempValue = (long) ((Short) value).shortValue();
        } else if (value instanceof Integer) {
        	tempValue = (long) ((Integer) value).intValue();
        } else {
			throw new CodedException(0, ErrorMessages.cannotConvert(value, "Binary"));
        }

        if (result == null) {
        	byte temporaryBuffer[] = new byte[8];
            // leading zero bytes are skipped until the first non-zero byte
            int buff = -1;
            for (int i = 1; i <= 8; i++) {
                byte b = (byte) (0xFF & tempValue >>> (64 - 8 * i));
                if (buff > -1) {
                    temporaryBuffer[buff] = b;
                    buff ++;
                } else if (b != 0) {
                    temporaryBuffer[0] = b;
                    buff = 1;
                }
            }
            if (buff >= 0) {
            	result = new byte[buff];
            	System.arraycopy(temporaryBuffer, 0, result, 0, buff);
            } else {
            	result = new byte[0];
            }
        }
		
		return result;
	}

	/**
	 * A String is true only for True in any case, so 1 or yes give false. Other values go through
	 * toInt32 and only the lowest bit counts, so 2 gives false and 3 gives true.
	 */
	public static boolean toBoolean(Object value) throws CodedException {
		boolean result = false;

		if ( value instanceof Boolean ) {
			result = (Boolean) value;
		} else if (value instanceof String) {
			if (((String) value).equalsIgnoreCase("True"))
				result = true;
		} else {
			try {
				result = (toInt32(value) & 1) > 0;
			} catch (Exception e) {
				throw new CodedException(
					0, ErrorMessages.cannotConvert(value, "Boolean"));
			}
		}

		return result;
	}

	/**
	 * A non-numeric String throws NumberFormatException here rather than CodedException; both
	 * callers catch any Exception.
	 */
	private static long toLongValue(Object value) throws CodedException {
		long result = 0;
		
        if ( value instanceof String ) {
			result = Long.parseLong((String) value);
        } else if (value instanceof Byte) {
            result = ((Byte) value).longValue();
        } else if (value instanceof Integer) {
            result = ((Integer) value).longValue();
        } else if (value instanceof Short) {
            result = ((Short) value).longValue();
        } else if (value instanceof Long) {
            result = (Long) value;
        } else {
			throw new CodedException(
				0, ErrorMessages.cannotConvert(value, "Integer or Long"));
        }

		return result;
	}

	/**
	 * The cast keeps only the low 32 bits of the long, so 4,294,967,297 becomes 1. On failure a
	 * String is tried once more with Integer.parseInt, and any second failure is rewrapped.
	 */
	public static int toInt32(Object value) throws CodedException {
		int result = 0;

		try {
			result = (int)toLongValue(value);
		} catch (Exception e1) {
			try {
				if (value instanceof String)
					result = Integer.parseInt((String) value);
				else 
					throw new CodedException(
						0, ErrorMessages.cannotConvert(value, "Int32"));
			} catch (Exception e2) {
				throw new CodedException(0, CrmException2.messageOf(e2));
			}
		}

		return result;
	}

	/**
	 * Uses the same fallback as toInt32, without narrowing.
	 */
	public static long toInt64(Object value) throws CodedException {
		long result = 0;

		try {
			result = toLongValue(value);
		} catch (Exception e1) {
			try {
				if (value instanceof String)
					result = Long.parseLong((String) value);
				else 
					throw new CodedException(
						0, ErrorMessages.cannotConvert(value, "Int64"));
			} catch (Exception e2) {
				throw new CodedException(0, CrmException2.messageOf(e2));
			}
		}

		return result;
	}

	/**
	 * A byte array is copied into 16 bytes, zero-padded if shorter and cut if longer. A string is
	 * parsed as a UUID with the first three groups byte-reversed:
	 * 00112233-4455-6677-8899-aabbccddeeff becomes 33 22 11 00 55 44 77 66, then 88 99 aa bb cc dd
	 * ee ff.
	 */
	public static byte[] toGuid(Object rawValue) throws CodedException {
		byte[] result = null;

		if (rawValue instanceof byte[]) {
			result = new byte[16];
			byte[] value = (byte[]) rawValue;
			for (int i = 0; i < value.length && i < 16; i++) {
				result[i] = value[i];
			}
		} else if (rawValue instanceof String) {
			UUID guidValue = UUID.fromString((String) rawValue);
			long lsb = guidValue.getLeastSignificantBits();
			long msb = guidValue.getMostSignificantBits();
			result = new byte[16];
			result[0] = (byte)((msb >>> 32 & 0xFF));
			result[1] = (byte)((msb >>> 40 & 0xFF));
			result[2] = (byte)((msb >>> 48 & 0xFF));
			result[3] = (byte)((msb >>> 56 & 0xFF));
			result[4] = (byte)((msb >>> 16 & 0xFF));
			result[5] = (byte)((msb >>> 24 & 0xFF));
			result[6] = (byte)((msb >>> 0 & 0xFF));
			result[7] = (byte)((msb >>> 8 & 0xFF));
			result[8] = (byte)((lsb >>> 56 & 0xFF));
			result[9] = (byte)((lsb >>> 48 & 0xFF));
			result[10] = (byte)((lsb >>> 40 & 0xFF));
			result[11] = (byte)((lsb >>> 32 & 0xFF));
			result[12] = (byte)((lsb >>> 24 & 0xFF));
			result[13] = (byte)((lsb >>> 16 & 0xFF));
			result[14] = (byte)((lsb >>> 8 & 0xFF));
			result[15] = (byte)((lsb >>> 0 & 0xFF));
		} else {
			throw new CodedException(0, ErrorMessages.cannotConvert(rawValue, "Guid"));
		}

		return result;
	}

	/**
	 * A Float is widened and a Double is unboxed; any other type fails the cast, after which only
	 * a String is parsed, so an Integer is rejected.
	 */
	public static double toDouble(Object value) throws CodedException {
		double result = 0;

		try {
			if (value instanceof Float)
				result = (double)((float)(Float) value);
			else 
				result = (Double) value;
		} catch (Exception e1) {
			try {
				if (value instanceof String)
					result = Double.parseDouble((String) value);
				else 
					throw new CodedException(
						0, ErrorMessages.cannotConvert(value, "Double"));
			} catch (Exception e2) {
				throw new CodedException(0, CrmException2.messageOf(e2));
			}
		}

		return result;
	}

	/**
	 * Accepts a Date or a Timestamp, or a string parsed by DateValueParser; every failure,
	 * including a rejected type, is rewrapped with messageOf.
	 */
	public static Date toDatetime(Object value) throws CodedException {
		Date result = null;

		try {
			if (value instanceof Date)
				result = (Date) value;
			else if (value instanceof Timestamp)
				result = new Date(((Timestamp) value).getTime());
			else if (value instanceof String)
				result = DateValueParser.parse((String)value).toDate();
			else 
				throw new CodedException(
					0, ErrorMessages.cannotConvert(value, "Datetime"));
		} catch (Exception e) {
			throw new CodedException(0, CrmException2.messageOf(e));
		}

		return result;
	}

	/**
	 * Rebuilds the two 64-bit halves and formats them through UUID, reversing toGuid's string
	 * branch; arrays shorter than 16 bytes end in CodedException.
	 */
	public static String toGuidText(byte[]value) throws CodedException {
		String result = null;

		try {
			// The first three groups are stored byte-reversed, as toGuid writes them; the last 8
			// bytes stay in order.
			int[] order = {3, 2, 1, 0, 5, 4, 7, 6};
			long msb = 0;
			long lsb = 0;
			for (int i = 0; i < 8; i++) {
				msb = (msb << 8) | (0xFF & value[order[i]]);
				lsb = (lsb << 8) | (0xFF & value[8 + i]);
			}
			result = new UUID(msb, lsb).toString();
		} catch (Exception e) {
			throw new CodedException(0, CrmException2.messageOf(e));
		}

		return result;
	}
}
