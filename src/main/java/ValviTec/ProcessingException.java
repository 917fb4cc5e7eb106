/*
 * Checked exception with an optional message and no added state.
 */
package ValviTec;

public class ProcessingException extends Exception {
  public ProcessingException() {
    super();
  }

  public ProcessingException(String s) {
    super(s);
  }
}
