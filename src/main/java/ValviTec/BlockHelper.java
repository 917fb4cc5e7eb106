/*
 * Declares a class that inherits everything from BlockHelperBase and adds nothing.
 */
package ValviTec;

class BlockHelper extends BlockHelperBase {
}
