/*
 * Keeps the object a content filter reports to, a count of progress calls and the last value
 * reported, and flushes that object when it supports flushing.
 */
package ValviTec;

/**
 * Base of a content filter: the object it reports to, and how far it has got.
 */
class StreamFilterBase {
    protected final Object output;
    // Chunks processed, and the last progress value reported.
    int chunks = 0;
    int progress = 0;

    StreamFilterBase(Object output) {
        this.output = output;
    }

    /** Flushes the object reported to, when it can be flushed. */
    void flushPending() {
        // Outputs that aren't Flushable are left alone; a failed flush becomes error 304.
        if (output instanceof java.io.Flushable) {
            try {
                ((java.io.Flushable) output).flush();
            } catch (java.io.IOException e) {
                throw new CrmException2(304, "Error writing data (" + CrmException2.messageOf(e) + ").");
            }
        }
    }

    void reportProgress(int value) {
        chunks++;
        progress = value;
    }
}
