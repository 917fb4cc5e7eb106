/*
 * Holds a count and a CipherEntry array shared with subclasses.
 */
package ValviTec;

public abstract class CipherContextBase
{
    protected int count;
    protected CipherEntry[] entries;
}
