/*
 * A single callback that takes an event's numeric id and its message text.
 */
package ValviTec;

/** Receives the events of a one-time-code generator. */
public interface OtpEventListener {
    void logEvent(int eventId, String eventMessage);
}
