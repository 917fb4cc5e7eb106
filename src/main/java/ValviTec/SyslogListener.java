/*
 * Carries the same parameters as SyslogHandler, under the names onError and onMessage.
 */
package ValviTec;

/**
 * Application listener of SyslogClient: errors and received messages.
 */
public interface SyslogListener
{
    void onError(int errorCode, String errorDescription);

    void onMessage(int facility, String facilityName, int severity, String severityName,
                   String timestamp, String hostname, String message, boolean timestampIncludesYear,
                   byte[] buffer, String srcAddress, int srcPort);
}
