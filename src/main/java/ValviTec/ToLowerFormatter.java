/*
 * Lower-cases the value it is given, leaving null as null; describe supplies its info markup.
 */
package ValviTec;

/**
 * tolower formatter: the value in lower case.
 */
public class ToLowerFormatter extends FormatterBase implements RssFunction {
  public String describe() {
    return "<rsb:info title='[rss:attr | tolower()]' desc='Returns the attribute value in lower case.'><output desc='The value in lower case.'/></rsb:info>";
  }

  @Override
  public String evaluate(String value, String[] args) {
    // Follows the default locale's case rules.
    return value == null ? null : value.toLowerCase();
  }
}
