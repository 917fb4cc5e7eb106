/*
 * Subclasses fill keySizeRanges with KeySpec ranges and set defaultKeySize.
 */
package ValviTec;

/**
 * Base of the key-generation parameters: the allowed key sizes and the default one, in bits.
 */
public abstract class KeyParameterSettings {
    protected KeySpec[] keySizeRanges;
    protected int defaultKeySize;
}
