package ValviTec;

/**
 * The handler kept in a ConnectionSlot. Nothing calls it yet, so it declares no members.
 */
interface SlotHandler {
}
