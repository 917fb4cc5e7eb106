/*
 * Holds a shared zero-length byte array; having no elements, it cannot be changed by whoever
 * receives it.
 */
package ValviTec;

/**
 * Shared default values.
 */
class Defaults {
	static final byte[] BYTE_ARRAY = new byte[0];
}
