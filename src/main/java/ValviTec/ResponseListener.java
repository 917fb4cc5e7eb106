package ValviTec;

/**
 * This interface defines the methods that send back the status, errors, warnings
 * of the query details.
 */
public interface ResponseListener
{
  /**
   * Called for a status message
   * @param status the status description
   * @param type the type of the status
   * @param state the message state
   */
  public void onStatusText(String status, int type, int state);

  /**
   * Called for an error
   * @param number the error number
   * @param description the error description
   */
  public void onErrorResponse(int number, String description);

  /**
   * Called for a warning
   * @param number the warning number
   * @param description the warning description
   */
  public void onWarningResponse(int number, String description);

  /**
   * Called when done
   * @param result the result
   */
  public void onDone(int result);

  /**
   * Called with the row count
   * @param count the row count
   * @param queryType the query type
   */
  public void onRowCount(int count, long capacity, int queryType);

  /**
   * Called on a retry
   * @param retryTimes the retry times
   */
  public void onRetry(int retryTimes);

}
