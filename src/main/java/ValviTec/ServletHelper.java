package ValviTec;

/**
 * The servlet host's shared state: the application store it set for its requests, or null when
 * the program runs outside a servlet host.
 */
class ServletHelper {
  static ContextStore applicationStore;

  public static Object getApplicationStore() {
    return applicationStore;
  }
}
