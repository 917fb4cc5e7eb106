/*
 * Declares a public subclass of ResultBase with no added members.
 */
package ValviTec;

public class BaseResultHolder extends ResultBase {
}
