package ValviTec;

/**
 * Base of the connector entries.
 */
abstract class EntryBase {
}
