/*
 * Wraps a public, mutable array of FormatItem objects; the field is null until assigned.
 */
package ValviTec;

class ItemArrayHolder {

public FormatItem items[];

}
