package ValviTec;

/**
 * A function that calculates the square root of a number
 */
public class SquareRootFunction extends FormatterBase implements RssFunction
{

    /**
     * Returns a string describing the function
     */
    public String describe()
    {
        // The title embeds the name from StringUtil.nameOf(this), so renaming the class can
        // change the advertised function name.
        return "<rsb:info"
               + " title='[rss:attr | " // begin rss-function
               + StringUtil.nameOf(this)       // the method name
               + "()]'"                 // end rss-function
               + " desc='Returns the square root of the numeric attribute value.'>"
               + "<ns prefix=Math"
               + "             name=http://www.vendor.example/formatters/math"
               + " />"
               + "<output desc='The square root of the attribute value.'/>"
               + "</rsb:info>";
    }

    /**
     * Performs the formatting
     * @param attributeValue The value to be formatted
     * @param parameters any optional parameters
     * @return the formatted value
     */
    @Override
    public String evaluate(String attributeValue, String[] parameters) throws ConnectorException
    {
        // The second argument 0.0 is passed as the default. For example, "16" gives 16.0 here and
        // 4.0 after the square root.
        double value = StringUtil.toDouble(attributeValue, 0.0);
        // Math.sqrt returns NaN for a negative value or NaN, and that result goes to
        // StringUtil.formatNumber unchanged.
        return (StringUtil.formatNumber(Math.sqrt(value)));
    }
}
