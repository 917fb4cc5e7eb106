/*
 * Gathers the line-ending markers from TextConstants and the MD5 switch in one place for the
 * S/MIME code.
 */
package ValviTec;

/**
 * Settings and markers shared by the S/MIME classes.
 */
class ConfigConstants {
    /** The blank line that ends a header block. */
    static final byte[] headerEnd = TextConstants.HEADER_END_BYTES;
    /**
     * CRLF separates header lines.
     */
    static final String NEWLINE = TextConstants.CRLF;
    /** Written before the closing boundary of a multipart body. */
    static final String CONTENT_END = TextConstants.CRLF;
    /** When set, MD5 is not offered as a digest. */
    static boolean md5Disabled = false;
}
