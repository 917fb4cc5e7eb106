package ValviTec;

/**
 * A simple exception class to wrap exceptions that arise during Connector operation.
 */

public class WebApiException extends Exception {

/**
 * Creates an instance of an WebApiException.
 */
public WebApiException()
  {
  // This has no detail message, so getMessage() returns null.
  super();
  }

/**
 * Creates an instance of an WebApiException with a detail message.
 * @param message The detail message for the exception.
 */
public WebApiException(String message)
  {
  super(message);
  }

}
