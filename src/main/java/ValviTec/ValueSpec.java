/*
 * Exposes a list of string values and whether it holds several.
 */
package ValviTec;

public abstract interface ValueSpec
{
	public abstract String[] getValues();

	public abstract boolean isMultiValued();
}
