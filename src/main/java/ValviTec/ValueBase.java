package ValviTec;

/**
 * Base of the small value objects; subclasses copy themselves with clone().
 */
class ValueBase implements Cloneable {
}
