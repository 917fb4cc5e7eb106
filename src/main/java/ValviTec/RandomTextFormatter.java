/*
 * Returns a random alphanumeric string of a requested length, 8 by default. A single Random
 * instance is shared by all instances.
 */
package ValviTec;

import java.util.Random;

public class RandomTextFormatter extends FormatterBase implements RssFunction {

private final static Random RANDOM = new Random();

public String describe()
  {
  return "<rsb:info " +
			"title='[ rss:attr | randomtext([integer_count])]' " +
			"desc='Returns random text for the specified amount of characters.'>"+
        "<ns prefix=Miscellaneous    name=http://www.scriptkit.example/formatters/misc />"+
			"<input name='count' "+
			"desc='The optional number of characters to return. The default is 8.' "+
			"default='8'/>"+
			"<output desc='The random text.'/>"+
	"</rsb:info>";
  }


@Override
public String evaluate(String s, String args[]) throws ConnectorException
  {
  int count = 8;

  // The count is read only when exactly one argument is given. The value 8 is passed to toInt as
  // its fallback, and the empty catch also leaves count at 8.
  if( args.length == 1 )
    try { count = StringUtil.toInt( args[0], 8 ); } catch( Exception x ) { }

  String r = "";
  // Even positions get a digit. Odd positions divisible by 3 get an uppercase letter, and other
  // odd positions a lowercase one. For example, count 4 gives digit, lowercase, digit, uppercase,
  // while a count of zero or less gives an empty string.
  for( int i = 0; i < count; i++ )
    r += (i%2==0) ? (char)('0' + RANDOM.nextInt(10)) :
         ((i%3==0) ? (char)('A' + RANDOM.nextInt(26)) :
                     (char)('a' + RANDOM.nextInt(26)) );

  return r;
  }
  
  }
