/*
 * Reports whether the input value names an existing directory, returning caller-chosen strings for
 * each outcome, and supplies its usage description as markup.
 */
package ValviTec;

public class DirectoryExistsFunction extends FormatterBase implements RssFunction {
    public String describe() {

        return "<rsb:info title='[rss:attr | direxists([ifexist][, ifnotexist])]' desc='Returns true (or ifexist) if the directory exists, false (or ifnotexist) otherwise.'><ns prefix='Path'           name='http://www.rssbus.com/formatters/path' /><input name='ifexist' desc='The optional value returned if the directory exists.' default= 'true' /><input name='ifnotexist' desc='The optional value returned if the directory does not exist.' default= 'false' /><output desc='The string true/false or ifexist/ifnotexist as described.'/></rsb:info>";
    }

    @Override
    public String evaluate(String value, String[] args) throws ConnectorException {
        String ifexist = "true";
        String ifnotexist = "false";
        // Missing arguments keep the defaults; for example, args {"yes"} gives "yes" or "false",
        // and arguments past the second are ignored.
        if (args != null) {
            if (args.length > 0) ifexist = args[0];
            if (args.length > 1) ifnotexist = args[1];
        }
        // A null or empty value goes straight to ifnotexist before either path check runs;
        // otherwise both checks must pass.
        if (!StringUtil.isNullOrEmpty(value) && StringUtil.fileExists(value) && PathUtil.isDirectory(value)) {
            return ifexist;
        }
        else
            return ifnotexist;
    }
}
