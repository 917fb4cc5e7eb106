/*
 * Static access points for servlet-hosted code: one application store shared by all threads, and a
 * per-thread current request.
 */
package ValviTec;

/**
 * The servlet host's shared state: the application store it set for its requests, or null when
 * the program runs outside a servlet host.
 */
class ServletHelper {
  /**
   * One static field, so every request and thread sees the same store.
   */
  static ContextStore applicationStore;
  /** The front-end request this thread is answering, or null. */
  static final ThreadLocal<ResponseWrapper> current = new ThreadLocal<ResponseWrapper>();

  public static Object getApplicationStore() {
    return applicationStore;
  }

  /**
   * Returns null on any thread that never set the value.
   */
  public static ResponseWrapper getCurrent() {
    return current.get();
  }
}
