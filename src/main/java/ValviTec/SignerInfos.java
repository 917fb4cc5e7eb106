package ValviTec;

/**
 * The count is handed to encapsulate when the set is written out.
 */
class SignerInfos extends ContentsBase {
   public SignerInfos() {
      this.count = 49;
   }

   @Override
   public void writeTo(EncodedBuffer output) throws EncryptionException {
      EncodedBuffer content = new EncodedBuffer();

      for(int i = 0; i < this.items.size(); ++i) {
         if (this.items.get(i) instanceof SignerInfo) {
            ((SignerInfo)this.items.get(i)).writeTo(content);
         } else {
            // Any item that is not a SignerInfo aborts the whole write, and nothing is appended to
            // the output.
            throw new EncryptionException(222, "Type validation error in SignerInfos.");
         }
      }

      // Items are encoded into their own buffer first, so the wrapper encloses the complete set.
      content.encapsulate(this.count);
      output.append(content.toByteArray());
   }

   @Override
   protected ContentsElement createItem() {
      return new SignerInfo();
   }
}
