/*
 * Defines three public integer constants with the values 1, 2 and 3.
 */
package ValviTec;

public class ModeConstants {

	public static final int MODE_ONE = 1;

	public static final int MODE_TWO = 2;

	public static final int MODE_THREE = 3;
}
