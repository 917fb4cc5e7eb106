/*
 * Evaluates an arithmetic and logical expression given as the first parameter: call parses it with
 * Expression.parse and returns evaluate(null) as a string, while describe returns the function's
 * info XML. Syntax errors become a WrappedException whose message can point a caret at the failing
 * position. main runs a fixed table of expressions through checkExpression and prints Passed or
 * Failed for each.
 */
package ValviTec;

public class CalculatorFunction implements RssFunction
{
    public String describe() {
        return "<rsb:info title='[rss:attr | expr(expression)]' desc='Evaluates the mathematical expression.'><ns prefix=String         name=http://www.scriptformat.example/formatters/string /><input name='expression' desc='The expression.'/><output desc='The value of the expression.'/></rsb:info>";
    }
    
    /**
     * Extra parameter values and the fields array are ignored; fewer than one value raises a
     * ConnectorException.
     */
    public String call(final String[] fields, final String[] paramValues) throws ConnectorException {
        if (paramValues.length < 1) {
            throw new ConnectorException(StringUtil.nameOf(this), "You must set one parameter.");
        }
        final String expr = paramValues[0];
        // A null or empty expression is returned as is, without parsing.
        if (StringUtil.isNullOrEmpty(expr)) {
            return expr;
        }
        try {
            final Expression expression = Expression.parse(expr);
            return expression.evaluate(null);
        }
        catch (ExpressionSyntaxException ex) {
            String msg = "Invalid expression syntax.";
            // A position of 0 or less gets only the plain message.
            if (ex.getPosition() > 0) {
                // point a caret at the position of the syntax error
                msg = msg + StringUtil.NEWLINE + expr + StringUtil.NEWLINE;
                // The caret line has position minus one spaces, so position 3 puts the caret under
                // the third character of the expression line; the position is therefore one-based.
                for (int pLen = 0; pLen < ex.getPosition() - 1; ++pLen) {
                    msg += " ";
                }
                msg += "^";
            }
            throw new WrappedException(msg);
        }
    }
    
    public static void main(final String[] args) {
        checkExpression("12+34+56+78+90", "270");
        checkExpression("-15*2+3*(1+2)", "-21");
        checkExpression("1+((2-3)*4/5%(6+7)-8)*9", "-78.2");
        checkExpression("-1--1", "0");
        checkExpression("1.1+2.2-3.3*4.4/5.5%6.6", "0.6600000000000001");
        checkExpression("~1|2&3^4", "-2");
        checkExpression("true || true && false", "true");
        checkExpression("1>=2 || 3!=4 && 5<=5", "true");
        checkExpression("1+2-3* 4/5 >=6<=7", "true");
        checkExpression("1+2-3* 4/5 >=6<=7>8 <9&&10||11& 12|13**14%15^(16+17)", "true");
        checkExpression("!!!!true+~~~~~2", "-2");
        checkExpression("3**3*2", "54");
    }
    
    /**
     * Compares the evaluated string exactly, so 0.6600000000000001 must match to the last digit;
     * syntax errors are printed as failures instead of propagating.
     */
    private static void checkExpression(final String expr, final String value) {
        try {
            final Expression expression = Expression.parse(expr);
            final String result = expression.evaluate(null);
            if (result.equals(value)) {
                System.out.println("Passed...");
            }
            else {
                System.out.println("Failed:[calc:" + expr + ", expected:" + value + ", result:" + result + "]...");
            }
        }
        catch (ExpressionSyntaxException e) {
            System.out.println("Failed:" + StringUtil.describeException(e));
        }
    }
}
