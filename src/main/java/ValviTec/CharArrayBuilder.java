/*
 * A growable character buffer: append stores each character and then doubles the array as soon as
 * it is full, and toString and substring copy out only the used prefix. clear resets just the
 * length, so the same array is reused for the next text.
 */
package ValviTec;

class CharArrayBuilder {
   private char[] chars = null;
   private int length = 0;
   private int capacity = 0;

   public CharArrayBuilder() {
      this(16);
   }

   public CharArrayBuilder(int capacity) {
      this.chars = new char[capacity];
      this.capacity = capacity;
   }

   private void grow() {
      this.capacity *= 2;
      // Doubling a capacity above about a billion wraps to a negative int, so the capacity is
      // pinned to Integer.MAX_VALUE instead.
      if (this.capacity < 0) {
         this.capacity = Integer.MAX_VALUE;
      }

      char[] grown = new char[this.capacity];
      System.arraycopy(this.chars, 0, grown, 0, this.length);
      this.chars = grown;
   }

   public void append(char c) {
      this.chars[this.length++] = c;
      if (this.length == this.capacity) {
         this.grow();
      }

   }

   public int length() {
      return this.length;
   }

   public void clear() {
      this.length = 0;
   }

   @Override
   public String toString() {
      return new String(this.chars, 0, this.length);
   }

   public String substring(int start, int end) {
      if (start < 0) {
         start = 0;
      }

      if (end > this.length) {
         end = this.length;
      }

      // Out-of-range bounds are clamped, not rejected: with length 5, substring(-2, 9) returns all
      // five characters, and substring(4, 2) returns "".
      return end <= start ? "" : new String(this.chars, start, end - start);
   }
}
