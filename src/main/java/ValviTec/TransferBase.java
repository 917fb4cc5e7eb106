package ValviTec;

/**
 * Base of a transfer endpoint: knows the total size and turns a byte count into a percentage.
 */
abstract class TransferBase {
  private int totalBytes = 0;

  void setTotalBytes(int totalBytes) {
    this.totalBytes = totalBytes;
  }

  /**
   * Percent of the total done, 0 to 100; 0 while the total is unknown.
   */
  int getProgress(long bytes) {
    if (totalBytes <= 0) {
      return 0;
    }
    return (int) Math.min(100, bytes * 100 / totalBytes);
  }
}
