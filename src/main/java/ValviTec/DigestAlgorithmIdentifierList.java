/*
 * Encodes a DER SET of PaddedBlockFilter items: each item is encoded into a scratch stream, which
 * is wrapped once with the set tag and then copied into the caller's stream.
 */
package ValviTec;

class DigestAlgorithmIdentifierList extends AbstractSequence {

  @Override
  protected AbstractSequenceItem createItem() {
    return new PaddedBlockFilter();
  }

  public DigestAlgorithmIdentifierList() {
    tag = 49; // DER SET
  }

  @Override
  public void encode(DerStream argDerW) throws CrmException2 {
    DerStream tempDerW = new DerStream();
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i) instanceof PaddedBlockFilter) {
        ((PaddedBlockFilter) items.get(i)).encode(tempDerW);
      } else {
        // Any other item type aborts before argDerW receives any bytes.
        throw new CrmException2(222, "Type validation error in DigestAlgorithmIdentifiers.");
      }
    }

    tempDerW.wrap(tag);

    argDerW.write(tempDerW.toByteArray());
  }
}
