/*
 * String constants for file handling: entry types, the open-mode letters r, w and +, two
 * single-letter flags, an empty string and the UTF-8 encoding name.
 */
package ValviTec;

public class FileConstants
{
    public static final String TYPE_FILE = "file";
    public static final String TYPE_DIR = "dir";
    public static final String TYPE_ALL = "all";
    public static final String TYPE_UNKNOWN = "unknown";
    public static final String MODE_READ = "r";
    public static final String MODE_WRITE = "w";
    public static final String MODE_UPDATE = "+";
    public static final String FLAG_F = "f";
    public static final String FLAG_B = "b";
    public static final String EMPTY = "";
    public static final String ENCODING_UTF8 = "utf-8";
}
