/*
 * Declares callbacks for records carrying MIME type, timestamp and length, and for name lists,
 * entries, flags and counts.
 */
package ValviTec;

/**
 *  Receives records and related notifications.
 *
 */
public interface RecordSink2
{
   public void onRecord(byte[] bytes, String mimeType, long timestamp, int length);
   
   public void onNames(String[] names, boolean[] types);

   public void onEntry(String entry, int type, int length, String typeDesc, boolean[] types);
   
   public void onFlags(int i, boolean[] flags);
   
   public void onCount(int i);
}
