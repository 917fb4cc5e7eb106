package ValviTec;

import java.util.Hashtable;

/**
 * Values a host shares between all the requests of an application, by name.
 */
class ContextStore extends Hashtable<String, Object> {
}
