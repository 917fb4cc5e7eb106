package ValviTec;

import java.util.Vector;

class OtherPrimeInfoSequence extends BaseMessage {
  Vector primeInfos = new Vector();

  public OtherPrimeInfoSequence() {
    // 48 is the DER constructed SEQUENCE tag (0x30).
    this.tag = 48;
  }

  public void addPrimeInfo(OtherPrimeInfo info) {
    primeInfos.add(info);
  }

  @Override
  public void encode(MessageReader writer) throws ExceptionFormatter {
    MessageReader tempWriter = new MessageReader();
    for (int ctr = 0; ctr < primeInfos.size(); ctr++) {
      if (!(primeInfos.get(ctr) instanceof OtherPrimeInfo)) {
        throw new ExceptionFormatter(222, "Type validation error in OtherPrimeInfos.");
      }
      ((DerEncodable) primeInfos.get(ctr)).encode(tempWriter);
    }
    tempWriter.setTag(tag);

    writer.writeElement(tempWriter.getTagClass(), tempWriter.getTag(), tempWriter.isConstructed(), tempWriter.getEncoded());
  }

  @Override
  public void decode(MessageReader reader) throws ExceptionFormatter {
    // Replaces any existing list and reads entries until the child is used up; an empty sequence
    // gives an empty list.
    MessageReader tempReader = reader.openChild();
    checkTag(tempReader);
    primeInfos = new Vector();
    while (!tempReader.isAtEnd()) {
      OtherPrimeInfo temp = new OtherPrimeInfo();
      temp.setOptional(false);
      temp.decode(tempReader);
      primeInfos.add(temp);
    }
    tempReader.endChild();
  }
}
