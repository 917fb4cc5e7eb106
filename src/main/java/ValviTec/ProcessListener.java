/*
 * Lets helpers write to their component's log and read the XML data still pending.
 */
package ValviTec;

/**
 * What the helpers of an XML security component see of it: its log, and the XML it is working on.
 */
interface ProcessListener {
    void log(String message);

    String getPendingData();
}
