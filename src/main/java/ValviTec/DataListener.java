package ValviTec;

/**
 *  Callback for status and data notifications.
 *
 */
public interface DataListener
{
   public void onStatus(int direction);
   /**
    * Gets each chunk both as text and as raw bytes.
    */
   public void onData(int direction, String text, byte[] rawData);
}
