/*
 * IllegalArgumentException whose message names the null parameter.
 */
package ValviTec;

public class NullArgumentException extends IllegalArgumentException {
  public NullArgumentException(String argument) {
    super("Parameter " + argument + " cannot be null.");
  }
}
