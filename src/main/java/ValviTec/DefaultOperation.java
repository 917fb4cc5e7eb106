package ValviTec;

/**
 * Base of the operations that belong to no connector of their own; a jar scan does not make a
 * connector of it.
 */
abstract class DefaultOperation implements ResponseHandler {
}
