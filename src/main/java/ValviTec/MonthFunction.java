/*
 * Scalar MONTH function. describe returns its usage info markup, and evaluate requires exactly one
 * argument and formats it through a shared static MonthFormatter with an empty options array.
 */
package ValviTec;

/**
 * The MONTH function returns the integer that represents the month of the 
 * specified date.
 **/
public class MonthFunction extends ScalarFunctionBase implements RssFunction {

    /**
     * A single formatter instance is shared by every MonthFunction.
     */
    private static final MonthFormatter monthParser = new MonthFormatter();

    public String describe() {
        String result =
                "<rsb:info title='MONTH(date)' desc='Returns the integer that represents the month of the specified date.'>" +
                    "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
                    "<input name='date' desc='The datetime string.' req=true/>" +
                    "<output desc='The integer that represents the month of the specified date.' xs:type='int'/>" +
                "</rsb:info>";

        return result;
    }

    @Override
    public String evaluate(String[] args) throws ConnectorException {
        String result = null;

        // Any argument count other than one, including zero, throws the "MONTH" error before
        // formatting.
        if (args.length != 1)
            throw ErrorFactory.create(
                    "MONTH",
                    "You must set one parameter.",
                    new Object[0]);

        // The date string goes to the formatter as-is, with no extra options.
        result = monthParser.format(args[0], new String[0]);
        
        return result;
    }
}
