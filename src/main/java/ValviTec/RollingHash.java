/*
 * Keeps three int states. update mixes each byte into the first and third states through
 * HashMixer, with a multiply-add step on the second state linking them. nextByte derives a byte
 * from the low 16 bits of stateC without changing any state, so repeated calls between updates
 * return the same byte.
 */
package ValviTec;

class RollingHash {
   private int stateA = 0x12345678;
   private int stateB = 0x23456789;
   private int stateC = 0x34567890;

   public RollingHash() {
   }

   public byte nextByte() {
      int temp = this.stateC & '\uffff' | 2;
      int product = temp * (temp ^ 1) >> 8;
      return (byte)product;
   }

   public void update(byte value) {
      this.stateA = HashMixer.mix(this.stateA, value);
      this.stateB += this.stateA & 255;
      this.stateB = this.stateB * 134775813 + 1;
      this.stateC = HashMixer.mix(this.stateC, (byte)(this.stateB >> 24));
   }
}
