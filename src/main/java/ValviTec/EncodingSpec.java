package ValviTec;

/**
 * A character set named for BinaryWriter.
 */
class EncodingSpec
{
  private final String name;

  EncodingSpec(String name)
  {
    this.name = name;
  }

  String getName()
  {
    return name;
  }
}
