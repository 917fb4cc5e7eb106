/*
 * Abstract sink that takes complete byte arrays through write.
 */
package ValviTec;

public abstract class PacketWriter
{
  public abstract void write(byte[] data);
}
