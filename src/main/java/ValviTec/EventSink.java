/*
 * Declares callbacks for an event stream: attributes, text, event names and ends, scaled numbers,
 * flags and named values.
 */
package ValviTec;

public interface EventSink
{
   public void onAttribute(String type, int index, String attribute);

   public void onText(String text);

   public void onEventName(int id, String name);

   public void onEventEnd(int eventId);

   public void onNumeric(int type, long value, int scale);

   public void onFlag(int type);

   public void onNamedValue(int type, String value);

}
