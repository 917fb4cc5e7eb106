/*
 * Holds a single compile-time switch that is set to true.
 */
package ValviTec;

public class FeatureFlags {
    public final static boolean ENABLED = true;
}
