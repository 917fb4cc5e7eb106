/*
 * Receives the syslog UDP component's results: one call per error with a code and text, and one
 * per received datagram with its decoded fields, raw bytes and sender.
 */
package ValviTec;

/**
 * Internal callback of the syslog UDP component: errors and received messages, with the
 * facility and severity codes and names, time stamp, host, text, raw packet and sender.
 */
interface SyslogHandler
{
    void notifyError(int errorCode, String errorDescription);

    void notifyMessage(int facility, String facilityName, int severity, String severityName,
                       String timestamp, String hostname, String message, boolean timestampIncludesYear,
                       byte[] buffer, String srcAddress, int srcPort);
}
