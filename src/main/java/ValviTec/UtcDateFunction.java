/*
 * Formula function that returns the current UTC date and time. `evaluate` passes the first value,
 * or null when no values are given, to `DateValueParser` as the output format, together with true.
 * `describe` returns info markup listing the accepted format specifiers.
 */
package ValviTec;

public class UtcDateFunction extends FormatterBase
  implements RssFunction
{
  public String describe()
  {
    return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this).toLowerCase() + "([outputformat])]' desc='" + "Returns the current system UTC date and time." + "'>" + "<ns prefix='Date'           name=http://www.formatters.example/formatters/date />" + "<input name='outputformat' desc='The optional format specifier. Valid specifiers include d (short date pattern), D (long date pattern), f (long date/short time pattern), " + "F (long date/time pattern),  g(general short date/time pattern), G (general short date/long time pattern), r or R (RFC1123 pattern), s (sortable date/time pattern)," + " t (short time pattern), T (long time pattern), file (Windows file time), MM/dd/yy, etc." + "' default=' '" + " />" + "<output desc='Current date and time expressed as (UTCCoordinated Universal Time )." + "'/>" + "</rsb:info>";
  }

  @Override
  public String evaluate(String arg, String[] values) throws ConnectorException
  {
    // The arg parameter is not used; only values[0] selects the output format.
    return DateValueParser.getInstance().parse((values != null) && (values.length > 0) ? values[0] : null, true);
  }

}
