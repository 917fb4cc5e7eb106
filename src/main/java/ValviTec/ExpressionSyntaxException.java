package ValviTec;

/**
 * Error in an expression: a syntax error at a 1-based position of its text, or (position 0) an
 * error raised by an item lookup or formatter the expression calls, kept as the cause with its
 * component and message.
 */
class ExpressionSyntaxException extends ConnectorException {
  private final int position;

  public ExpressionSyntaxException(String message, int position) {
    super("expr", message);
    this.position = position;
  }

  public ExpressionSyntaxException(ConnectorException cause) {
    super(cause.getComponent(), cause.getMessage(), cause);
    this.position = 0;
  }

  public int getPosition() { return position; }
}
