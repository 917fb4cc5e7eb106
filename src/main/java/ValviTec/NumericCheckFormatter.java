/*
 * Tests whether an attribute value consists only of digits and returns caller-supplied strings for
 * the two outcomes. describe returns the formatter's XML metadata, and evaluate performs the test.
 */
package ValviTec;

public class NumericCheckFormatter extends FormatterBase implements RssFunction {

public String describe() {
  return "<rsb:info " +
			"title='[rss:attr | " +
			StringUtil.nameOf(this) +
			"([ifnum][, ifnotnum])]' " +
			"desc='Returns true (or ifnum) if all characters in the attribute value are " +
			"digits and there is at least one character, false (or ifnotnum) " +
			"otherwise.'>" +
	    "<ns prefix=String " +
			"        name=http://www.scriptkit.example/formatters/string />" +
			"<input name='ifnum' " +
			"desc='The optional value returned if the attribute value is numeric.' " +
			"default= 'true' />" +
			"<input name='ifnotnum' " +
			"desc='The optional value returned if the attribute value is not numeric.' " +
			"default= 'false' />" +
			"<output desc='The string true/false or ifnum/ifnotnum as described.'/>" +
			"</rsb:info>";
  }


@Override
public String evaluate(String s, String args[]) throws ConnectorException
  {
  // Missing arguments fall back to "true" and "false", and a null args array is accepted. With a
  // single argument, only ifnum is overridden.
  String ifnum    = (args!=null) && (args.length>0) ? args[0] : "true";
  String ifnotnum = (args!=null) && (args.length>1) ? args[1] : "false";

  if( StringUtil.isNullOrEmpty(s) )
    return ifnotnum;

  // Character.isDigit accepts any Unicode decimal digit, not only ASCII 0-9. For example, "042"
  // returns ifnum, while "12a" returns ifnotnum at index 2.
  for( int i = 0; i < s.length(); i++ )
    if( !Character.isDigit(s.charAt(i)) )
      return ifnotnum;

  return ifnum;
  }


}
