/*
 * Formatter that multiplies a numeric attribute by an optional factor and describes its own usage
 * as an rsb:info block.
 */
package ValviTec;

/// <summary>
///Returns the result of multiplying a numeric attribute with the specified <c>value</c> parameter.
/// </summary>

public class MultiplyFunction extends FormatterBase implements RssFunction {

    public String describe() {
        // The text documents the default factor of 2 that evaluate applies.
        return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "([value])]' desc='Returns the result of multiplying the numeric attribute " +
                "value with the specified value of the parameter.'>" +
                "<ns prefix=" + "Math" + "             name=http://www.vendor.example/formatters/math />" +
                "<input name='value' desc='The optional numeric value to multiply the numeric attribute value by. Default is 2.' default='2'/>" +
                "<output desc='The results of multiplying the numeric attribute value with the specified parameter value.'/>" +
                "</rsb:info>";
    }

    @Override
    public String evaluate(String value, String[] params) throws ConnectorException {

        double d1 = StringUtil.toDouble(value, 0.0);
        double d2 = 2.0;

        if (params != null && params.length > 0) {
            d2 = StringUtil.toDouble(params[0], 2.0);
        }

        return StringUtil.formatNumber(d1 * d2);
    }
}
