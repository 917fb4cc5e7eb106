/*
 * Declares a PaddedBlockFilter subclass that adds and overrides nothing.
 */
package ValviTec;

class ValueFilter extends PaddedBlockFilter {
}
