/*
 * Exception carrying an integer error code, plus a static mapping from codes to status bytes.
 */
package ValviTec;

/**
 * Exception that carries a numeric error code.
 */
class CodedException
extends Exception
{

	public static final int NO_ERROR = 0;
	public static final int RETRY_CODE_ONE = 1;
	public static final int RETRY_CODE_TWO = 2;

	public static final int CODE_THREE = 3;
	public static final int CODE_FOUR = 4;


	public static final int CODE_TEN = 10;
	public static final int CODE_ELEVEN = 11;



	public static final int CODE_THIRTEEN = 13;
	public static final int CODE_FOURTEEN = 14;
	public static final int CODE_FIFTEEN = 15;
	public static final int CODE_SIXTEEN = 16;
	public static final int CODE_SEVENTEEN = 17;

	public static final int CODE_NINETEEN = 19;
	public static final int CODE_TWENTY = 20;


	/**
	 * Set only by the constructor, with no setter.
	 */
	private int errorCode;


	public CodedException(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}


	public int getErrorCode()
	{
		return errorCode;
	}

	/**
	 * Maps 0 and any unlisted code to 20, codes 1 and 2 to 16, and 3 to 14; code 4, for example,
	 * gives 20.
	 */
	public static byte toStatusByte(int errorCode)
	{
		byte converted = 0;
		switch (errorCode)
		{
			case NO_ERROR:
				converted = (byte)CODE_TWENTY;
				break;

			case RETRY_CODE_ONE:
			case RETRY_CODE_TWO:
				converted = (byte)CODE_SIXTEEN;
				break;
				
			case CODE_THREE:
				converted = (byte)CODE_FOURTEEN;
				break;

			default:
				converted = (byte)CODE_TWENTY;
				break;

		}

		return converted;
	}
}
