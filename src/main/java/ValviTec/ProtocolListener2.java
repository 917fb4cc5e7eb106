package ValviTec;

/**
 * Callbacks for protocol events.
 */
public interface ProtocolListener2
{
  /**
   * Called for an error packet
   * @param number the error number
   * @param description the error description
   */
  public void onErrorPacket(int number, String description);

  /**
   * Called for an information packet
   * @param protocol the protocol which logs the information
   * @param debugType category of the packet
   * @param debugActivity description of the packet
   */
  public void onInfo(String protocol, int debugType, String debugActivity);

  /**
   * Called for a data packet
   * @param data the received data
   * @param isTextData whether the data is text
   */
  public void onDataPacket(byte[] data, boolean isTextData);

  /**
   * Called for a warning message
   * @param number the warning number
   * @param warning the warning description
   */
  public void onWarning(int number, String warning);

  /**
   * Called for a notice message
   * @param number the notice number
   * @param notice the notice description
   */
  public void onNotice(int number, String notice);

  /**
   * Called on completion
   */
  public void onComplete();

}
