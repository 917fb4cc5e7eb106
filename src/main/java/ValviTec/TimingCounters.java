/*
 * Holds three public long timestamps for the last read, write and access.
 */
package ValviTec;

class TimingCounters {
    /**
     * The time of the last read
     **/
    public long lastReadTime;
    /**
     * The time of the last write
     **/
    public long lastWriteTime;
    /**
     * The time of the last access
     **/
    public long lastAccessTime;
}
