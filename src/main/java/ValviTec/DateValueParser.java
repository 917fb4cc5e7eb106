/*
 * Wraps one ZonedDateTime. The constructors and parse build it from ticks, a Date or text, and the
 * format methods turn it back into text, either in its own zone or in UTC. Values made from ticks,
 * a Date or now carry the system default zone, while parsed values keep the zone or offset they
 * were read with.
 */
package ValviTec;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * A point in time read from or written as text. Patterns are Java date patterns, with the .NET
 * "fff" (milliseconds) also understood. Ticks are .NET ticks: 100 ns units since 0001-01-01 UTC.
 */
public class DateValueParser
{
   /**
    * The tick count at the Unix epoch, subtracted to get milliseconds since that point.
    */
   private static final long TICKS_AT_EPOCH = 621355968000000000L;
   /** 100 ns units from 1601-01-01 UTC, where Windows file times start, to 1970-01-01 UTC. */
   private static final long FILE_TIME_AT_EPOCH = 116444736000000000L;
   /** A fraction of a second of one to nine digits, the longest tried first. */
   private static final String FRACTION = "[.SSSSSSSSS][.SSSSSSSS][.SSSSSSS][.SSSSSS][.SSSSS][.SSSS][.SSS][.SS][.S]";
   /**
    * Tried in order once the ISO parses fail; in strict mode only the first pattern is used.
    */
   private static final String[] PATTERNS = { "yyyy-MM-dd'T'HH:mm:ss" + FRACTION, "yyyy-MM-dd HH:mm:ss" + FRACTION, "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm", "M/d/yyyy H:mm:ss", "M/d/yyyy h:mm:ss a", "M/d/yyyy H:mm" };

   private final ZonedDateTime value;

   private DateValueParser(ZonedDateTime value) {
      this.value = value;
   }

   public DateValueParser(long ticks) {
      // Ticks become milliseconds by integer division, so anything below a millisecond is lost:
      // TICKS_AT_EPOCH + 15000 gives 1 ms, and getTicks then returns TICKS_AT_EPOCH + 10000.
      this(Instant.ofEpochMilli((ticks - TICKS_AT_EPOCH) / 10000L).atZone(ZoneId.systemDefault()));
   }

   public DateValueParser(Date date) {
      this(date.toInstant().atZone(ZoneId.systemDefault()));
   }

   public static DateValueParser now() {
      return new DateValueParser(ZonedDateTime.now());
   }

   public static DateValueParser getInstance() {
      return now();
   }

   public long getTicks() {
      return value.toInstant().toEpochMilli() * 10000L + TICKS_AT_EPOCH;
   }

   private static String javaPattern(String pattern) {
      // the .NET standard one-letter formats: s sortable, r/R RFC1123, d/D date, t/T time, f/F/g/G both
      switch (pattern) {
         case "s": return "yyyy-MM-dd'T'HH:mm:ss";
         case "r": case "R": return "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
         case "d": return "M/d/yyyy";
         case "D": return "EEEE, MMMM d, yyyy";
         case "t": return "h:mm a";
         case "T": return "h:mm:ss a";
         case "f": return "EEEE, MMMM d, yyyy h:mm a";
         case "F": return "EEEE, MMMM d, yyyy h:mm:ss a";
         case "g": return "M/d/yyyy h:mm a";
         case "G": return "M/d/yyyy h:mm:ss a";
         // Any other text is taken as a Java pattern, with "fff" turned into three-digit
         // milliseconds, e.g. "HH:mm:ss.fff" becomes "HH:mm:ss.SSS".
         default: return pattern.replace("fff", "SSS");
      }
   }

   /** Formats with the pattern; "file" gives the Windows file time (100 ns units since 1601-01-01 UTC). */
   public String format(String pattern) {
      if (pattern.equals("file")) {
         Instant instant = value.toInstant();
         // Example: one second and 500 ns after the Unix epoch gives FILE_TIME_AT_EPOCH + 10000000
         // + 5.
         return String.valueOf(FILE_TIME_AT_EPOCH + instant.getEpochSecond() * 10000000L + instant.getNano() / 100);
      }
      // ofPattern uses the default locale, so month names, day names and AM/PM follow it.
      return value.format(DateTimeFormatter.ofPattern(javaPattern(pattern)));
   }

   /** Formats in UTC when utc is set, else in the time's own zone. */
   public String format(String pattern, boolean utc) {
      return utc ? toUtc().format(pattern) : format(pattern);
   }

   /** This time formatted with the pattern, in UTC when utc is set; a null pattern gives ISO form. */
   public String parse(String pattern, boolean utc) {
      if (pattern == null) {
         // In UTC the offset prints as "Z"; otherwise the value's own offset is shown.
         return (utc ? value.withZoneSameInstant(ZoneOffset.UTC) : value).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
      }
      return format(pattern, utc);
   }

   public DateValueParser toUtc() {
      return new DateValueParser(value.withZoneSameInstant(ZoneOffset.UTC));
   }

   public Date toDate() {
      return Date.from(value.toInstant());
   }

   public static DateValueParser parse(String text) {
      return parse(text, false, true);
   }

   /**
    * Reads an ISO date-time (with or without zone or offset), a date alone, or a US-style
    * month/day/year date. Without a zone the time is taken as UTC when utc is set, else local
    * (assumeLocal) or UTC. strict rejects anything but ISO forms.
    */
   public static DateValueParser parse(String text, boolean strict, boolean assumeLocal) {
      String s = text.trim();
      // Forms are tried from most to least specific: ISO with an offset, then ISO with a bracketed
      // zone ID, then the patterns, then a date alone. Each failure is swallowed and the next form
      // is tried.
      try {
         return new DateValueParser(OffsetDateTime.parse(s).toZonedDateTime());
      }
      catch (Exception e) {
      }
      try {
         return new DateValueParser(ZonedDateTime.parse(s));
      }
      catch (Exception e) {
      }
      // The chosen zone applies only to text that carries no zone or offset of its own.
      ZoneId zone = assumeLocal ? ZoneId.systemDefault() : ZoneOffset.UTC;
      String[] patterns = strict ? new String[] { PATTERNS[0] } : PATTERNS;
      for (int i = 0; i < patterns.length; i++) {
         try {
            return new DateValueParser(LocalDateTime.parse(s, DateTimeFormatter.ofPattern(patterns[i])).atZone(zone));
         }
         catch (Exception e) {
         }
      }
      try {
         // An ISO date alone is accepted even in strict mode and means the start of that day in
         // the chosen zone.
         return new DateValueParser(LocalDate.parse(s).atStartOfDay(zone));
      }
      catch (Exception e) {
      }
      if (!strict) {
         try {
            // Accepts single-digit months and days, and is tried only when not strict.
            return new DateValueParser(LocalDate.parse(s, DateTimeFormatter.ofPattern("M/d/yyyy")).atStartOfDay(zone));
         }
         catch (Exception e) {
         }
      }
      // The message quotes the original text, before trimming.
      throw new ConnectorException("DateValueParser", "Unparseable date: " + text);
   }

   public String toString() {
      return value.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
   }
}
