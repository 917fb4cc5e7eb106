/*
 * Adds nothing to BaseReader; all of its behavior is inherited.
 */
package ValviTec;

class DefaultReader extends BaseReader {
}
