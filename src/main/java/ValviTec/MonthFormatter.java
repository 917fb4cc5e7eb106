/*
 * Extracts the month of a date-time as a number for DatePartFormatter.
 */
package ValviTec;

import java.time.LocalDateTime;

/**
 * The month (1-12) of a date-time.
 */
public class MonthFormatter extends DatePartFormatter {
    protected int part(LocalDateTime dateTime) {
        // Ranges from 1 to 12, e.g. March gives 3.
        return dateTime.getMonthValue();
    }
}
