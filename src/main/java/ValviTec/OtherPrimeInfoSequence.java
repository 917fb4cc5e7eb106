/*
 * DER sequence, tag 48, of ThreePartRecord entries. encode writes each entry into a temporary
 * stream, wraps it under the sequence tag and then copies it into the caller's writer. decode
 * reads records until the nested content ends, replacing any earlier list.
 */
package ValviTec;

import java.util.Vector;

class OtherPrimeInfoSequence extends AbstractSequenceItem {
  Vector primeInfos = new Vector();

  public OtherPrimeInfoSequence() {
    this.tag = 48;
  }

  public void addPrimeInfo(ThreePartRecord info) {
    primeInfos.add(info);
  }

  @Override
  public void encode(DerStream writer) throws CrmException2 {
    DerStream tempWriter = new DerStream();
    for (int ctr = 0; ctr < primeInfos.size(); ctr++) {
      // The raw Vector accepts any object, so entries are type-checked at encode time and fail
      // with error 222 on a mismatch.
      if (!(primeInfos.get(ctr) instanceof ThreePartRecord)) {
        throw new CrmException2(222, "Type validation error in OtherPrimeInfos.");
      }
      ((AbstractSequenceItem) primeInfos.get(ctr)).encode(tempWriter);
    }
    tempWriter.wrap(tag);

    writer.write(tempWriter.getBuffer(), tempWriter.getOffset(), tempWriter.getLength(), tempWriter.getTag());
  }

  @Override
  public void decode(DerStream reader) throws CrmException2 {
    DerStream tempReader = reader.openNested();
    readHeader(tempReader);
    primeInfos = new Vector();
    while (!tempReader.atEnd()) {
      ThreePartRecord temp = new ThreePartRecord();
      temp.setOptional(false);
      temp.decode(tempReader);
      primeInfos.add(temp);
    }
    tempReader.closeNested();
  }
}
