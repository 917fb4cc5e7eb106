/*
 * Declares no members of its own, so it behaves exactly as Connection2.
 */
package ValviTec;

public class SimpleConnection extends Connection2 {
}
