/*
 * Receives record bytes tagged with data-source and record ids, as whole ranges or per flagged
 * field.
 */
package ValviTec;

public interface RecordSink {

	void writeRecord(byte[] sb, String dataSourceId, String recordTypeId, String recordId, int start, int length);

	void writeFlaggedRecord(byte[] sb, String dataSourceId, String recordId, String fieldId, boolean endOfRecord);
}
