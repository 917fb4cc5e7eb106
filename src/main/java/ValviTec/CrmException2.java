/*
 * Provides an unchecked exception that carries an integer error code. Every constructor chains
 * down to the (reason, code, message) form. When another throwable is wrapped, its code is copied
 * if it is a CrmException2 and is 700 otherwise. Its message is copied the same way, with a
 * "System error: " prefix for foreign exceptions.
 */
package ValviTec;

/**
 * Runtime exception that carries a numeric error code.
 */
public class CrmException2 extends RuntimeException {

public static String messageOf(Throwable t)
  {
  return t.getMessage();
  }

public static int codeOf(Throwable t)
  {
  return errorCodeOf(t);
  }

private static int errorCodeOf(Throwable t)
  {
  if( t instanceof CrmException2 )
    return ((CrmException2)t).getErrorCode();
  // Any other throwable, including null, gets the generic code 700.
  return 700;
  }

private static String describe(Throwable t)
  {
  return( t instanceof CrmException2
        ? t.getMessage()
        : "System error: " + messageOf(t) );
  }

// -----------------------------------------------------------------------

private int errorCode = 0;

public CrmException2(Throwable reason, int code, String message) {
  super(message, reason);
  errorCode = code;
  }

public CrmException2(int code, String message) {
  this(null, code, message);
  }

public CrmException2(String message) {
  // The code defaults to 0 when only a message is given.
  this(0, message);
  }

public CrmException2(Throwable reason, String message) {
  this(reason, errorCodeOf(reason), message);
  }

public CrmException2(Throwable reason) {
  this(reason, describe(reason));
  }


public int getErrorCode() {
  return errorCode;
  }

}
