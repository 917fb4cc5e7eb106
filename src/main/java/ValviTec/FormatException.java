/*
 * Adds to the connector error the script location where it arose and a details text. The location
 * is null when unknown, as for a missing script or operation. The details start empty until
 * setDetails fills them.
 */
package ValviTec;

/**
 * Error raised while a script runs: the code or tag that raised it (the component), its message,
 * where in the script it arose and, for rsb:throw, the details given.
 */
class FormatException extends ConnectorException {
  private final SourceLocation location;
  private String details = "";

  public FormatException(String code, String message, SourceLocation location) {
    super(code, message);
    this.location = location;
  }

  public void setDetails(String details) { this.details = details; }

  public String getDetails() { return details; }

  public SourceLocation getLocation() { return location; }
}
