/*
 * Callback contract with one method for status text and one for data blocks.
 */
package ValviTec;

public interface DataHandler {
	void onStatus(String message);

	void onBlock(byte[] data, String name, String type, String path, boolean[] flags);
}
