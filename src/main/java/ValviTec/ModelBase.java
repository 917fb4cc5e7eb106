/*
 * Holds the settings a bit-tree model is configured with; subclasses read them after initialize.
 */
package ValviTec;

/**
 * Base of the bit-tree models: the settings a model is set up with and its variant.
 */
abstract class ModelBase {
    protected int size;
    protected int levels;
    protected boolean reversed;
    protected int variant;

    /**
     * Sets size, levels and reversed only; variant is left as it was.
     */
    protected void initialize(int size, int levels, boolean reversed) {
        this.size = size;
        this.levels = levels;
        this.reversed = reversed;
    }
}
