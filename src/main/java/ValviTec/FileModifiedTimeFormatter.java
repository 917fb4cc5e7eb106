/*
 * A formatter that returns the last modification time of the file named by the attribute value,
 * formatted with DateValueParser's "s" pattern.
 */
package ValviTec;

import java.io.File;
import java.util.Date;

public class FileModifiedTimeFormatter extends FormatterBase implements RssFunction {
   public String describe() {
      return "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this) + "()]' desc='Returns the last modification time of the file represented by the attribute value.'>" + "<ns prefix='Path'           name='http://www.rssbus.com/formatters/path' />" + "<output desc='The last modification time of a file.'/>" + "</rsb:info>";
   }

   @Override
   public String evaluate(String value, String[] parameters) throws ConnectorException {
      // A null or empty value gives an empty string, without touching the file system.
      if (StringUtil.isNullOrEmpty(value)) {
         return "";
      } else {
         File file = new File(value);
         // File.lastModified returns 0 for a missing or unreadable file, so such paths format as
         // the epoch time rather than failing.
         DateValueParser parser = new DateValueParser(new Date(file.lastModified()));
         return parser.format("s");
      }
   }
}
