/*
 * Returns the hex form of a random UUID's 32-bit hash, which is one to eight digits long.
 */
package ValviTec;

import java.util.UUID;

class UniqueIdGenerator {
   public static String generateId() {
      return Integer.toHexString(UUID.randomUUID().hashCode());
   }
}
