/*
 * Abstract base for transfer endpoints that records the total byte count a subclass sets.
 */
package ValviTec;

/**
 * Base of a transfer endpoint: knows the total size.
 */
abstract class TransferBase {
  private int totalBytes = 0;

  void setTotalBytes(int totalBytes) {
    this.totalBytes = totalBytes;
  }
}
