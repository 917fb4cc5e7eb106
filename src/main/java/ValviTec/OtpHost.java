package ValviTec;

/** The owner of an OtpEngine, told of its events. */
public interface OtpHost extends OtpEventListener {
}
