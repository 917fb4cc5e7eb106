package ValviTec;

/**
 * This interface defines callback methods for messages such as errors,
 * informational messages, warnings or notices.
 */
public interface MessageListener
{
    /**
     * This method is invoked for informational messages.
     *
     * @param messageClass the message class
     * @param errorCode the error code
     * @param errorDescription an error description
     */
    public void onInfoMessage(String messageClass,
                              int errorCode,
                              String errorDescription);

    /**
     * This method is invoked for error messages.
     *
     * @param errorCode the error code
     * @param errorDescription an error description
     */
    public void onError(int errorCode,
                        String errorDescription);

    /**
     * This method is invoked for warning messages.
     *
     * @param errorCode the error code
     * @param errorDescription an error description
     */
    public void onWarningMessage(int errorCode,
                                 String errorDescription);

    /**
     * This method is invoked for notice messages.
     *
     * @param errorCode the error code
     * @param errorDescription an error description
     */
    public void onNoticeMessage(int errorCode,
                                String errorDescription);
}
