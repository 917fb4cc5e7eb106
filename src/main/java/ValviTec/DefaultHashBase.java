/*
 * Adds no members; all behaviour is inherited unchanged from HashBase.
 */
package ValviTec;

class DefaultHashBase extends HashBase {
}
