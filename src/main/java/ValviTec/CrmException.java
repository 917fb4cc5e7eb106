/*
 * Passes an error code, resource id and optional cause straight to EncryptionException without
 * adding state or behaviour.
 */
package ValviTec;

/**
 *  Custom exception class for the CRM connector.
 */
class CrmException extends EncryptionException {
  CrmException(int errorCode, String resourceId) {
    super(errorCode, resourceId);
  }

  CrmException(Throwable causeException, int errorCode, String resourceId) {
    super(causeException, errorCode, resourceId);
  }
}
