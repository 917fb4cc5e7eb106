/*
 * Holds a three-part name; matches treats each null argument as a wildcard and compares the rest
 * case-insensitively.
 */
package ValviTec;

public class NameTriple {
	public String primary;
	public String secondary;
	public String tertiary;

	public boolean matches(String first, String second, String third) {
		return first != null && !first.equalsIgnoreCase(this.primary) ? false : (second != null && !second.equalsIgnoreCase(this.secondary) ? false : third == null || third.equalsIgnoreCase(this.tertiary));
	}

	public String[] nonNullParts() {
		// Returns the longest fully set suffix: primary is included only when all three are set,
		// e.g. a null secondary with tertiary "t" gives {"t"}.
		return this.primary != null && this.secondary != null && this.tertiary != null ? new String[]{this.primary, this.secondary, this.tertiary} : (this.secondary != null && this.tertiary != null ? new String[]{this.secondary, this.tertiary} : (this.tertiary != null ? new String[]{this.tertiary} : new String[0]));
	}
}
