package ValviTec;

/**
 * Holds an array of script items (FormatItem) in a public field that callers read and assign directly.
 */
class ItemArrayHolder {

public FormatItem items[];

}
