/*
 * Formatter that reads the file named by the attribute value and returns its creation time,
 * formatted by DateValueParser with the "s" code; a null or empty name gives an empty string.
 */
package ValviTec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;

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

        // A missing file yields the epoch date rather than an error.
        Date modDate = new Date(0);
        try {
            // Any IOException, not only a missing file, leaves the epoch date in place, so the
            // result is still a formatted date.
            modDate = new Date(Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis());
        } catch (IOException e) {
        }

        DateValueParser dparser = new DateValueParser(modDate);

        String modString = dparser.format("s");
        return modString;
    }
}
