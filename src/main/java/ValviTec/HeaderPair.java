/*
 * Holds a header name and value as public strings, null until set.
 */
package ValviTec;

class HeaderPair {
	public String name;
	public String value;

	HeaderPair() {
	}
}
