/*
 * Callback interface through which an XmlSigner reports status, per-signature events, messages and
 * progress.
 */
package ValviTec;

/**
 * Receives the status, event, message and progress callbacks of an XmlSigner.
 */
interface SignerListener {
    void onStatus(int position, String message);

    void onEvent(String signatureId, boolean keyInfoValid);

    void onMessage(String message);

    void onProgress(long stepsCompleted, int totalSteps, int bytesProcessed, boolean[] stop);
}
