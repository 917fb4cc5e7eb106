/*
 * Formatter that returns the floating-point remainder of the attribute value divided by its first
 * parameter; describe returns the XML metadata block naming the function, its one required input
 * and its output.
 */
package ValviTec;

public class ModuloFormatter extends FormatterBase implements RssFunction {

    public String describe() {
        StringBuffer sb = new StringBuffer();

        sb.append("<rsb:info title='[rss:attr | ")
                .append(StringUtil.nameOf(this))
                .append("(value)]'")
                .append(" desc='Returns the modulus of the numeric attribute value " +
                "divided by the specified parameter value.'>");
        sb.append("<ns prefix=Math");
        sb.append("             name=http://www.vendor.example/formatters/math />");
        sb.append("<input name='value' desc='The number to divide the attribute value " +
          "by.' required='true' />");
        sb.append("<output desc='The modulus of the attribute value divided by the " +
          "specified parameter.'/>");
        sb.append("</rsb:info>");

        return sb.toString();
    }

    @Override
    public String evaluate(String attr, String[] parameters) throws ConnectorException {
        String result = "";
        // Only parameters[0] is used: extra parameters are ignored, but an empty array is
        // rejected.
        if (parameters.length < 1) {
            throw new ConnectorException(StringUtil.nameOf(this), "You must set one parameter.");
        }
        // Uses Java's % on doubles, so the sign follows the dividend: -7 with 3 gives -1.0, and a
        // divisor of 0 gives NaN before formatNumber is applied.
        result = StringUtil.formatNumber(StringUtil.toDouble(attr, 0.0) % StringUtil.toDouble(parameters[0], 1.0));
        return result;
    }

}
