/*
 * Callback interface for passing status, errors, warnings, progress and named values, plus
 * structured entries, records, flag arrays and raw data blocks, to an implementer. The interface
 * itself fixes no call order.
 */
package ValviTec;

public interface ProtocolListener3 {

    void reportStatus(int code, String message);

    void reportNamedValue(String id, int order, String lineText);

    void reportError(int code, String message);

    void reportProgress(int value);

    void reportWarning(int code, String message);

    void reportEntry(String name, String type, String value, String description);

    void reportValue(String name, String value);

    void reportProperty(String name, String value);

    void reportFlags(String name, boolean[] flags);

    void reportRecord(String name, String type, String value, String description, String data, boolean last);

    void reportCount(int count);

    void reportNamedPair(String sid, int bytesRemaining, String hex);

    void writeBlock(int items, long blockEntryId, int timeStamp, byte[] data);
}
