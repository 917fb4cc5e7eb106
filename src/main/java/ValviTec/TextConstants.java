/*
 * Shared byte, char and string constants for line and header handling, plus the platform line
 * separator and a short JDK tag read from system properties when the class loads.
 */
package ValviTec;

import java.io.File;

public class TextConstants {
	public static final byte[] EMPTY_BYTES = new byte[0];
	public static final char[] EMPTY_CHARS = new char[0];
	public static final String EMPTY_STRING = "";
	public static final char CR = '\r';
	public static final char LF = '\n';
	public static final char SPACE = ' ';
	public static final char TAB = '\t';
	public static final char COLON = ':';
	public static final byte CR_BYTE = 13;
	public static final byte LF_BYTE = 10;
	public static final byte SPACE_BYTE = 32;
	public static final byte TAB_BYTE = 9;
	public static final byte COLON_BYTE = 58;
	public static final String CR_STRING = "\r";
	public static final String LF_STRING = "\n";
	public static final String COLON_STRING = ":";
	public static final String CRLF = "\r\n";
	public static final byte[] CR_BYTES = new byte[]{13};
	public static final byte[] LF_BYTES = new byte[]{10};
	public static final byte[] SPACE_BYTES = new byte[]{32};
	public static final byte[] TAB_BYTES = new byte[]{9};
	public static final byte[] CRLF_BYTES = new byte[]{13, 10};
	/**
	 * CR LF CR LF, a line break followed by an empty line.
	 */
	public static final byte[] HEADER_END_BYTES = new byte[]{13, 10, 13, 10};
	public static final String FILE_SEPARATOR = File.separator;
	public static String LINE_SEPARATOR = getLineSeparator();
	/**
	 * Declared after LINE_SEPARATOR so its initial value is encoded; later assignments to
	 * LINE_SEPARATOR leave these bytes unchanged.
	 */
	public static final byte[] LINE_SEPARATOR_BYTES = Utf8Encoder.toBytes(LINE_SEPARATOR);
	public static String JDK_VERSION_NAME = getJdkVersion();

	public TextConstants() {
	}

	public static String getLineSeparator() {
		return System.getProperty("line.separator", "\r\n");
	}

	public static String getJdkVersion() {
		String version = System.getProperty("java.version", "1.1");
		// Drops everything up to the first dot: "1.8.0_292" gives "JDK8.0_292", "17.0.2" gives
		// "JDK0.2", and a dotless "21" stays "JDK21".
		return "JDK" + version.substring(version.indexOf(46) + 1);
	}

	public static String getJavaName() {
		return "Java";
	}
}
