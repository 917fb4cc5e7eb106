/*
 * Integer codes for no transfer, reading and writing.
 */
package ValviTec;

public class TransferMode extends IntConstants {
  public static int modeNone = 0;
  public static int modeRead = 1;
  public static int modeWrite = 2;
}
