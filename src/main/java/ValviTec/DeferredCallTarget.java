/*
 * Declares the four callbacks a deferred call can end in, one for each shape of arguments.
 */
package ValviTec;

/**
 * Receives the call a DeferredCall runs later.
 */
interface DeferredCallTarget {
	void handleSingle(int id);

	void handleNamed(String type, String id, boolean viewHint, long lt, String where);

	void handleData(int action, long offset, byte[] data);

	void handleIndexed(int idx);
}
