/*
 * Base holding a lock object, an opaque cookie and the last error with its status code.
 * reportError and resetStatus change these under the lock, so readers that also synchronize on
 * lock see the pair consistently.
 */
package ValviTec;

/**
 * Base of a component that runs one action at a time: the lock its actions take, and the error
 * and status an action reports.
 */
class ComponentBase {
    // With true, every store action uses the system store.
    static boolean useDefaultStore = false;

    protected static final byte[] EMPTY_BYTES = TextConstants.EMPTY_BYTES;

    protected final Object lock = new Object();
    protected final Object cookie;

    // The last error an action reported, and the status code of the component (0 when idle).
    Exception lastError = null;
    int status = 0;

    ComponentBase(Object cookie) {
        this.cookie = cookie;
    }

    /**
     * The error and the code CrmException2 derives from it are set together.
     */
    void reportError(Exception e) {
        synchronized (lock) {
            lastError = e;
            status = CrmException2.codeOf(e);
        }
    }

    void resetStatus() {
        synchronized (lock) {
            status = 0;
        }
    }
}
