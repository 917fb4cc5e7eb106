package ValviTec;

/**
 * Receives command, record, text, marker, block, end and note messages.
 */
public interface MessageHandler
{
	/**
	 * Each message kind has its own callback. onBlock alone reports its return code as a long.
	 */
	void onCommand(String command, int returnCode, String data);

	void onRecord(String recordName, String fieldName, boolean isTable, long fieldLength, String dataType);

	void onText(int returnCode, String text);

	void onMarker(int bookmark);

	void onBlock(int blockNum, long returnCode, int byteSize, byte[] data);

	void onEnd(int returnCode);

	void onNote(int resultCode, String message);
}
