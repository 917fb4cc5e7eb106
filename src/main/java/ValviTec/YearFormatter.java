/*
 * Supplies the calendar year, as an int, as the date-time part for DatePartFormatter.
 */
package ValviTec;

import java.time.LocalDateTime;

/**
 * The year of a date-time.
 */
public class YearFormatter extends DatePartFormatter {
    protected int part(LocalDateTime dateTime) {
        return dateTime.getYear();
    }
}
