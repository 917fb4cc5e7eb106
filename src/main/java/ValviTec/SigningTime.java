/*
 * Holds a UTCTime as text, empty until setNow fills it, and writes it as ASCII bytes under tag
 * 0x17.
 */
package ValviTec;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The signing-time attribute value, a UTCTime.
 */
class SigningTime extends AbstractSequenceItem {
    String time = "";

    SigningTime() {
        tag = 0x17;
    }

    void setNow() {
        // Thirteen characters in UTC: a two-digit year, then month, day, hour, minute and second,
        // then Z.
        time = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'"));
    }

    @Override
    public void encode(DerStream stream) throws CrmException2 {
        byte[] b = time.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        stream.write(b, 0, b.length, tag);
    }
}
