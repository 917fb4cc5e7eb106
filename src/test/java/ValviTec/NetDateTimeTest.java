/*
 * Tests DateTime's parsing of several textual date formats into a Date, and its local, GMT and
 * HTTP-style formatting. Text in an unknown format fails with error 202. The last test switches
 * the default time zone, restoring it afterwards, so results that depend on local time versus UTC
 * can be told apart.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;

class NetDateTimeTest {

    @Test
    void parsesListedFormatsAndFormatsLocalGmtAndHttp() {
        Date rfc = DateTime.parseDate("Mon, 15 Jan 2024 10:30:00 GMT");
        assertEquals(1705314600000L, rfc.getTime());
        Date iso = DateTime.parseDate("2024-01-15T10:30:00");
        // toString formats in local time as month/day/year with a 24-hour clock.
        assertEquals("01/15/2024 10:30:00", new DateTime(iso).toString());
        assertEquals("Mon, 15 Jan 2024 10:30:00 GMT",
            new DateTime(rfc).formatGmt("EEE, d MMM yyyy HH:mm:ss z"));
        // Only the shape of the current HTTP date is checked, since its value changes.
        assertTrue(DateTime.httpDateNow().matches("\\w{3}, \\d{1,2} \\w{3} \\d{4} \\d{2}:\\d{2}:\\d{2} .+"));
        // The weekday in parentheses is dropped from the text.
        assertEquals("01/15/2024 10:30:00", DateTime.normalizeDate("01/15/2024 (Monday) 10:30:00"));
    }

    @Test
    void unknownFormatGivesError202() {
        CrmException2 e = assertThrows(CrmException2.class, () -> DateTime.parseDate("next tuesday"));
        assertEquals(202, e.getErrorCode());
    }

    @Test
    void compactFormsKeepTheirYearAndUtcMarker() {
        TimeZone saved = TimeZone.getDefault();
        // A default zone other than UTC makes a wrongly local reading of a Z time give a different
        // instant.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // A 4-digit year must not be read by the 2-digit-year pattern first.
            assertEquals(1705311000000L, DateTime.parseDate("20240115103000+0100").getTime());
            // A literal Z means UTC, not local time.
            assertEquals(1705314600000L, DateTime.parseDate("20240115103000Z").getTime());
            // Both Z forms give the same instant. The +0100 form is 1705314600000 - 1705311000000
            // = 3,600,000 ms, one hour, earlier.
            assertEquals(1705314600000L, DateTime.parseDate("2024-01-15 10:30:00Z").getTime());
        } finally {
            // Restored in finally so other tests keep the original default zone.
            TimeZone.setDefault(saved);
        }
    }
}
