/*
 * Turns the text into a LocalDateTime and returns, as a decimal string, the number that the
 * subclass's part method picks from it.
 */
package ValviTec;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Formats one part of a date-time given as text: ISO forms with or without time and offset,
 * "yyyy-MM-dd HH:mm:ss" and "MM/dd/yyyy".
 */
abstract class DatePartFormatter {
    protected abstract int part(LocalDateTime dateTime);

    public String format(String value, String[] args) throws ConnectorException {
        // Spaces become "T" so that the "yyyy-MM-dd HH:mm:ss" form parses as ISO. Null is treated
        // as empty text and so fails below.
        String text = value == null ? "" : value.trim().replace(' ', 'T');
        LocalDateTime dateTime;
        try {
            // For the month/day/year form, only the text before the first "T" is parsed, so any
            // time after it is dropped and the value starts at midnight.
            if (text.matches("\\d{1,2}/\\d{1,2}/\\d{4}.*")) {
                dateTime = LocalDate.parse(text.substring(0, text.indexOf('T') < 0 ? text.length() : text.indexOf('T')),
                    DateTimeFormatter.ofPattern("M/d/yyyy")).atStartOfDay();
            } else if (text.length() <= 10) {
                dateTime = LocalDate.parse(text).atStartOfDay();
            } else if (text.matches(".*([+-]\\d{2}:\\d{2}|Z)$")) {
                // An offset must be written with a colon or as Z; one like +0100 falls through to
                // LocalDateTime.parse and is rejected.
                dateTime = OffsetDateTime.parse(text).toLocalDateTime();
            } else {
                dateTime = LocalDateTime.parse(text);
            }
        } catch (RuntimeException e) {
            throw ErrorFactory.create(getClass().getSimpleName(), "The value [{0}] is not a valid date.", value);
        }
        return String.valueOf(part(dateTime));
    }
}
