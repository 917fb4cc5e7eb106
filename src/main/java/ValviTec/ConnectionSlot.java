/*
 * Pairs a text value, which is empty by default, with an optional SlotHandler that starts as null.
 */
package ValviTec;

class ConnectionSlot {
String text = "";
SlotHandler handler = null;
}
