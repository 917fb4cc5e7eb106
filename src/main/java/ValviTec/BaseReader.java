package ValviTec;

/**
 * Base of the readers. DefaultReader, its only subclass, uses none of its members, so it declares
 * none.
 */
abstract class BaseReader {
}
