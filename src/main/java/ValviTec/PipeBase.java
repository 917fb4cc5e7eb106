/*
 * Feeds lines of text through an ordered chain of XmlProcessor stages and logs through an optional
 * DebugLogger. Each processLine call hands its line to the next stage and then calls itself with
 * that stage's result, so a line visits the stages in list order.
 */
package ValviTec;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * A chain of XML processors over lines of text. processLine(i, line) takes a line that stage i
 * put out (i = -1 for the pipe's own input) and gives it to stage i + 1; processEnd(i) does the
 * same for the end of the data. writeReport logs what went through.
 */
abstract class PipeBase {
    protected Vector processors = new Vector();
    protected TextBuffer digestValue = new TextBuffer();
    private DebugLogger logger = null;

    int getProcessorCount() {
        return processors.size();
    }

    public void processLine(int index, String line) {
        XmlProcessor next = (XmlProcessor) processors.get(index + 1);
        next.input(line);
        processLine(index + 1, next.process(line));
    }

    public void processEnd(int index) {
        processEnd(index + 1);
    }

    protected abstract void writeReport();

    void setLogger(DebugLogger logger) {
        this.logger = logger;
    }

    DebugLogger getLogger() {
        return logger;
    }

    void log(String message) {
        // Nothing is logged when there is no logger or it is disabled; each message gets CRLF
        // added and goes out as UTF-8 bytes under ".pipe".
        if (logger != null && logger.isEnabled()) {
            byte[] b = (message + "\r\n").getBytes(StandardCharsets.UTF_8);
            logger.log(".pipe", b, 0, b.length);
        }
    }

    void logVerbose(String message) {
        // Verbose messages need level 3 or higher and still pass through the check in log.
        if (logger != null && logger.getLevel() >= 3) {
            log(message);
        }
    }

    String formatString(String format, String value) {
        // replace changes every "{0}": formatInt("{0} of {0}", 3) gives "3 of 3".
        return format.replace("{0}", value);
    }

    String formatInt(String format, int value) {
        return format.replace("{0}", Integer.toString(value));
    }
}
