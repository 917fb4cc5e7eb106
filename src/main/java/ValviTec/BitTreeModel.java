/*
 * At construction, configures ModelBase through initialize(16, 3, false) and sets variant to 3.
 */
package ValviTec;

class BitTreeModel extends ModelBase {

   public BitTreeModel() {
      this.initialize(16, 3, false);
      this.variant = 3;
   }
}
