/*
 * Implements the COT scalar function: describe() returns its metadata markup, and evaluate()
 * parses the first argument as a number and returns the cosine divided by the sine of that number,
 * as a string.
 */
package ValviTec;

public class CotFunction extends ScalarFunctionBase implements RssFunction {

    public String describe() {
        return "<rsb:info title='COT ( float_expression )' desc='Returns the trigonometric cotangent of the angle in radians specified by float_expression.'>" +
               "<ns prefix=SqlMath        name=http://www.vendor.example/formatters/string />" +
               "<input name='float_expression' desc='The float expression of the angle in radians.' required='true' />" +
               "<output desc='Returns the trigonometric cotangent of the angle in radians.' xs:type='double'/>" + 
               "</rsb:info>";
    }
    
    @Override
    public String evaluate(String[] args) throws ConnectorException {
        // Only a missing argument is an error; any arguments after the first are ignored.
        if (args.length < 1)
            throw ErrorFactory.create("COT","You must set one parameter.", new Object[0]); //$NON-NLS-1$
        
        // A one-element array serves as the out parameter that tryParse fills.
        double[] value = new double[1];

        // On parse failure, the function name and the raw text go to throwInvalidNumber.
        if (!NumberParser.tryParse(args[0], value))
            NumberParser.throwInvalidNumber("COT", args[0]); //$NON-NLS-1$
        
        // The sine is not checked for zero: for input 0 the double division is 1.0/0.0, which
        // gives Infinity, so the result is the string "Infinity".
        return Math.cos(value[0]) / Math.sin(value[0]) + ""; //$NON-NLS-1$        
    }    
}
