package ValviTec;

/**
 * Buffer for XML output; SoapResponseWriter creates one and writes through its own StringBuffer.
 */
class XmlBuffer {
}
