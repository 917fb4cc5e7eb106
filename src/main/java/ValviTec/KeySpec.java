package ValviTec;

/**
 * Allowed sizes in bits: from minSize to maxSize in steps of step (step 0: minSize only).
 */
public record KeySpec(int minSize, int maxSize, int step) {
}
