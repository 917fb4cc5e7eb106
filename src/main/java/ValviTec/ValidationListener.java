package ValviTec;

/**
 * A listener interface to observe validation events.
 */
public interface ValidationListener
{
    /**
     * Called when a validation phase starts.
     *
     * @param phase
     *            the phase.
     */
    public void onStart(int phase);

    /**
     * Called to report progress.
     *
     * @param percentComplete
     * @param bytesProcessed
     * @param phase
     */
    public void onProgress(int percentComplete, long bytesProcessed, int phase);

    /**
     * Called when a validation phase ends.
     *
     * @param phase
     *            the phase.
     */
    public void onEnd(int phase);

    /**
     * Called with an informational message.
     *
     * @param phase
     * @param message
     */
    public void onInfo(int phase, String message);

    /**
     * Called when an error has occured during validation.
     *
     * @param phase
     * @param message
     */
    public void onError(int phase, String message);

    /**
     * A signature has been found.
     *
     * @param signatureId
     *            String
     * @param signatureType
     *            int
     * @param signatureUrl
     *            String
     */
    public void onSignatureEvent(String signatureId, int signatureType,
                                 String signatureUrl);
}
