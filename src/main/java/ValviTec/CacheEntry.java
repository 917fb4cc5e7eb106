/*
 * Expiry compares the wall clock with timestamp, so a timeout of 0 expires once a millisecond has
 * passed.
 */
package ValviTec;

/**
 * A cached value and the time (milliseconds) it was stored.
 */
class CacheEntry {
    public Object value;
    public long timestamp;

    /**
     * True when the entry is older than timeout seconds; a negative timeout never expires.
     */
    public boolean isExpired(int timeout) {
        // With a timeout of 60, the entry expires once more than 60000 ms have passed.
        return timeout >= 0 && System.currentTimeMillis() - timestamp > timeout * 1000L;
    }
}
