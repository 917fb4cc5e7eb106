/*
 * Carries an expression syntax error under the code "expr", with the position in the expression
 * text where the error arose.
 */
package ValviTec;

/**
 * Syntax error in an expression, at a 1-based position of its text (0 when unknown).
 */
class ExpressionSyntaxException extends ConnectorException {
  private final int position;

  public ExpressionSyntaxException(String message, int position) {
    super("expr", message);
    this.position = position;
  }

  public int getPosition() { return position; }
}
