/*
 * Callback interface for reporting leveled messages and for adding records described by flags or
 * item counts, a title, a cursor and hex text, optionally with flag bits, data text or raw bytes.
 */
package ValviTec;

public interface XmlEventHandler {
    void reportCode(int level, String message);

    void reportNamedValue(String namespace, int offset, String valueText);

    void reportFault(int level, String message);

    void reportNote(int level, String message);

    void addRecord(int items, String title, int length, String hex);

    void addTaggedRecord(int flags, String title, int cursor, String hex);

    void addRecordFlags(int flags, String title, int cursor, String hex, boolean[] bits);

    void reportDetail(int level, String message);

    void reportMessage(int level, String message);

    void addRecordData(int flags, String title, int cursor, String hex, String data, byte[] bytes);
}
