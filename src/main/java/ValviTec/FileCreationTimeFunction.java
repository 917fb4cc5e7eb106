package ValviTec;

import java.io.File;
import java.util.Date;

/**
 * Formats a file's timestamp with the "s" pattern. A null or empty name returns an empty string.
 */
public class FileCreationTimeFunction  extends FormatterBase implements RssFunction 
{

	public FileCreationTimeFunction() 
	{
	}

    public String describe()
    {
        return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "()]' "
            + "desc='Returns the creation time of the file represented " +
            "by the attribute value.'>"
            + "<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />"
            + "<output desc='The creation time of a file.'/>"
            + "</rsb:info>";
    }
    
    @Override
    public String evaluate(String filename, String[] args) throws ConnectorException
    {
        if (StringUtil.isNullOrEmpty(filename))
            return "";

        File file = new File(filename);

        // File.lastModified returns 0 for a missing file, so a missing file yields the epoch date
        // rather than an error.
        Date modDate = new Date(file.lastModified());

        DateValueParser dparser = new DateValueParser(modDate);

        String modString = dparser.format("s");
        return modString;
    }
}
