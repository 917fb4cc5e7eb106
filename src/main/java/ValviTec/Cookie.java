package ValviTec;

/**
 * Base of the HTTP cookie types; a cookie can be copied with clone.
 */
public class Cookie implements Cloneable {
}
