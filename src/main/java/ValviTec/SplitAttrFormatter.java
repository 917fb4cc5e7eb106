/*
 * Splits the attribute value on a delimiter and returns one token chosen by a 1-based index. A
 * positive index counts from the right and a negative one from the left; anything out of range
 * gives an empty string.
 */
package ValviTec;

public class SplitAttrFormatter extends FormatterBase implements RssFunction {

public String describe()
  {
  return 
  "<rsb:info " +
			"title='[rss:attr | rsplit(delimiter, integer_index)]' " +
			"desc='Splits the string represented by the attribute value into tokens delimited with the first parameter " +
              "and returns the token at the index specified by the second parameter; counts from the right.'>" +

	    "<ns prefix=String " +
		"        name=http://www.scriptkit.example/formatters/string />" +

			"<input name='delimiter' " +
				"desc='The string used as a separator for splitting the string into tokens.' " +
			"required='true' />" +

			"<input name='index' " +
				"desc='The index of the token requested where the first token is at index 1.' " +
			"required='true' />" +

			"<output desc='The requested token.'/>" +

	"</rsb:info>";
  }


@Override
public String evaluate(String s, String args[]) throws ConnectorException {
  if( args.length < 2 )
    throw new ConnectorException( StringUtil.nameOf(this), "You must set two paramters." );

  // 1 is passed to toInt as its fallback. An index of 0, or an empty or null value, returns the
  // empty string before any split.
  int index = StringUtil.toInt( args[1], 1 );
  if( (index == 0) || StringUtil.isNullOrEmpty(s) )
    return "";

  // An empty or null delimiter is replaced by a single space.
  String delim = StringUtil.isNullOrEmpty( args[0] ) ? " " : args[0];
  String items[] = StringUtil.split( s, delim );
  int ilen = items.length;

  // If the split yields [a, b, c], index 1 returns c, index 3 returns a, index -1 returns a and
  // index -3 returns c. Index 4 or -4 falls through to the empty result.
  if( (index >= 1) && (index <= ilen) )
    return items[ ilen - index ]; 
  
  if( (index < 0) && (ilen+index >= 0) )
    return items[ -1 - index ];
  
  return ""; // not found
  }

}
