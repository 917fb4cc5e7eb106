package ValviTec;

/**
 * Callback that receives a long value paired with an int count.
 */
interface LongIntConsumer {
   public void accept(long value, int count);
}
