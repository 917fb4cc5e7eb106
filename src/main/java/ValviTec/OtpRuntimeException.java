/*
 * Wraps a cause unchecked, reusing its message; the cause must not be null.
 */
package ValviTec;

/** An OTP engine error passed on unchecked. */
public class OtpRuntimeException extends RuntimeException {
    public OtpRuntimeException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
