/*
 * Formatter that puts an escape character before each lone occurrence of a chosen character, while
 * a doubled occurrence collapses to one unescaped character.
 */
package ValviTec;

public class EscapeCharacterFunction extends FormatterBase implements RssFunction 
{

	public EscapeCharacterFunction() 
	{
	}

    public String describe()
    {
        return
            "<rsb:info title='[rss:attr | escapecharacter(toescape, escapewith)]' desc='Escapes toescape with escapewith.'>"
            + "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />"
            + "<input name='toescape' desc='The character to escape.' required='true' />"
            + "<input name='escapewith' desc='The character to escape the character.' required='true' />"
            + "<output desc='The escaped string.'/>"
            + "</rsb:info>";
    }

    @Override
    public String evaluate(String filename, String[] args) throws ConnectorException
    {
        // Fewer than two arguments is an error; any extra arguments are ignored.
        if (args.length < 2)
            throw new ConnectorException(StringUtil.nameOf(this), "You passed an incorrect number of arguments to " + StringUtil.nameOf(this));

        // Only the first character of each argument is used, so both must be non-empty.
        if (!(args[0].length() > 0 && args[1].length() > 0))
            throw new ConnectorException(StringUtil.nameOf(this), "You passed incorrect arguments to " + StringUtil.nameOf(this));

        String strretval = "";
        char toescape = args[0].charAt(0);
        char escapewith = args[1].charAt(0);

        for(int i=0;i<filename.length();i++)
        {
            if (filename.charAt(i) == toescape)
            {
                if (i + 1 < filename.length())
                {
                    // With toescape ' and escapewith \: "it's" becomes "it\'s"; "it''s" becomes
                    // "it's", because the pair is emitted once and i skips the second; a trailing
                    // ' becomes \'.
                    if (filename.charAt(i + 1) != toescape)
                        strretval = strretval + escapewith + filename.charAt(i);
                    else
                    {
                        strretval += filename.charAt(i);
                        i++;
                    }
                }
                else
                {
                    strretval = strretval + escapewith + filename.charAt(i);
                }
            }
            else
            {
                strretval += filename.charAt(i);
            }
        }
        return strretval;
    }
}
