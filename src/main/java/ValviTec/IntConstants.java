package ValviTec;

/**
 * Base type of classes holding integer code constants.
 */
public class IntConstants {
}
