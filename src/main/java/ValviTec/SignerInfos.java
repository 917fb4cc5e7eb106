/*
 * A sequence of SignerInfo items, encoded under tag 49. encode writes every item into a temporary
 * stream, wraps it with the tag and then writes the bytes to output.
 */
package ValviTec;

class SignerInfos extends AbstractSequence {
   public SignerInfos() {
      this.tag = 49;
   }

   @Override
   public void encode(DerStream output) throws CrmException2 {
      DerStream content = new DerStream();

      for(int i = 0; i < this.items.size(); ++i) {
         // Any item that is not a SignerInfo throws error 222 before anything reaches output.
         if (this.items.get(i) instanceof SignerInfo) {
            ((SignerInfo)this.items.get(i)).encode(content);
         } else {
            throw new CrmException2(222, "Type validation error in SignerInfos.");
         }
      }

      content.wrap(this.tag);
      output.write(content.toByteArray());
   }

   @Override
   protected AbstractSequenceItem createItem() {
      return new SignerInfo();
   }
}
