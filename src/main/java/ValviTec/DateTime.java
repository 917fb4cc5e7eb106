package ValviTec;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class DateTime
{

    // Patterns tried in order when parsing date strings.

    public static final String[] DATE_PATTERNS = new String[] {
            "EEE, d MMM yy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "d MMM yy HH:mm:ss z",
            "d MMM yyyy HH:mm:ss z",
            "M/d/yyyy hh:mm:ss a",
            "MM/dd/yyyy HH:mm:ss", 
            "EEEE, MMMM dd, yyyy h:mm:ss a",
            "yyyy'-'MM'-'dd'T'HH':'mm':'ss", // ISO8601
            "yyyy'-'MM'-'dd HH':'mm':'ss'Z'",
            "M/d/yyyy hh:mm a",
            "EEEE, MMMM dd, yyyy h:mm:ss a",
            "EEEE, MMMM dd yyyy h:mm a",
            "yyMMddHHmmssZ",
            "yyyyMMddHHmmssZ",
            "yyyyMMddHHmmss'Z'",
            "yyMMddHHmmss'Z'",
            "yyMMddHHmmsszzzz",
            "yyyyMMddHHmmsszzzz",
            "yyyyMMddHHmmssSSSS",
            "dd-MMM-yyyy HH:mm:ss" };


    /**
     * Fixed US locale, so English day and month names work whatever the default locale.
     */
    private static Locale LOCALE = Locale.US;

    private Calendar calendar = null;


    /**
     * Returns null on any failure instead of throwing.
     */
    static Date parseWithFormat(String formatStr, String dateStr)
    {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(formatStr, LOCALE);
            // Strict, so a 4-digit year does not roll into a 2-digit-year pattern's month.
            dateFormat.setLenient(false);
            // A literal 'Z' marks UTC.
            if (formatStr.endsWith("'Z'"))
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return dateFormat.parse(dateStr);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * formats current time according to given 'formatStr'
     * 
     * @param formatStr format string for formatting date
     * @return formatted date string
     */
    public static String formatNow(String formatStr)
    {
        return new DateTime().format2(formatStr);
    }

    /**
     * parses a given date string and returns a java dateobject. approved date patterns can be found
     * in 'DATE_PATTERNS'
     * 
     * @param dateStr date string
     * @return java date object
     * @throws CrmException2 if date could not be parsed
     */

    static Date parseDate(String dateStr)
    {
        return parseAnyDate(dateStr, true);
    }

    /**
     * Returns the first successful parse and throws code 202 when no pattern matches.
     */
    static Date parseAnyDate(String dateStr, boolean strict)
    {
        try {
            Date date = null;
            for (int i = 0; i < DATE_PATTERNS.length; i++) {
                if ((date = parseWithFormat(DATE_PATTERNS[i], dateStr)) != null)
                    return date;
            }
        }
        catch (Exception e) {}

        throw new CrmException2(202, "Date string is in an unknown format.");
    }

    /**
     * formats the given date object and returns the formatted string
     * 
     * @param date java date object
     * @param formatStr formatstring (i.e. DATE_PATTERNS[i])
     * @return formatted date string of the given date object
     */
    static String formatDate(Date date, String formatStr)
    {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(formatStr, LOCALE);
            return sdf.format(date);
        }
        catch (Exception e) {
            throw new CrmException2(202, 
                "Could not understand date format string.");
        }
    }

    /**
     * Removes the text from the first '(' through the first ')' when they appear in that order.
     * Then parses and reformats as MM/dd/yyyy HH:mm:ss in the default time zone.
     */
    static String normalizeDate(String dateStr)
        throws CrmException2
    {
        int bopen = dateStr.indexOf('(');
        int bclose = dateStr.indexOf(')');
        if (bopen > -1 && (bclose > bopen)) {
            dateStr = dateStr.substring(0, bopen) + dateStr.substring(bclose + 1);
        }
        Date dt = parseDate(dateStr);
        return formatDate(dt, "MM/dd/yyyy HH:mm:ss");
    }

    public static String httpDateNow()
    {
        return formatNow("EEE, d MMM yyyy HH:mm:ss z");
    }

    public static DateTime create()
    {
        return new DateTime();
    }

    public DateTime()
    {
        this(new Date());
    }

    public DateTime(Date myDate)
    {
        this.calendar = Calendar.getInstance();
        this.calendar.setTime(myDate);
    }

    @Override
    public String toString()
    {
        return format2("MM/dd/yyyy HH:mm:ss");
    }

    public String format2(String formatStr)
    {
        return formatDate(getDate(), formatStr);
    }

    public Date getDate()
    {
        return calendar.getTime();
    }

    /**
     * The formatter's own zone decides the output. Setting it on the calendar alone would not.
     */
    public String formatGmt(String formatStr)
    {
        Calendar cal = (Calendar)this.calendar.clone();
        cal.setTime(getDate());
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));

        SimpleDateFormat sdf = new SimpleDateFormat(formatStr, LOCALE);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(cal.getTime());
    }

    public int getDayOfMonth()
    {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Changes this instance and returns it, so calls can be chained.
     */
    public DateTime addMillis(long millis)
    {
        long t0 = calendar.getTimeInMillis();
        calendar.setTimeInMillis(t0 + millis);
        return this;
    }

    public DateTime addSeconds(int seconds)
    {
        calendar.add(Calendar.SECOND, seconds);
        return this;
    }

    /**
     * Compares the two instants: negative, zero or positive.
     */
    public int compareWith(DateTime otherDates)
    {
        return getDate().compareTo(otherDates.getDate());
    }
}
