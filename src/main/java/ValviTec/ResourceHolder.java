package ValviTec;

/**
 * Marks a handler that holds resources; it declares no members of its own.
 */
interface ResourceHolder {
}
