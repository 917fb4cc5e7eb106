/*
 * Checks the value formatters a script applies with the pipe syntax, one call per assertion. fmt
 * wraps the input value in a one-tag script that stores the formatter result in _out.r, pushes it
 * and reads it back from the single row; error expects that run to fail and returns the message.
 * Formatters covered are math, text tests, splitting and escaping, mailto links, random text, file
 * and date values, item tables and JSON extraction.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each formatter as a script calls it: [_input.v | name(args)]. */
class ScriptFormatterTest {

  /**
   * The value attribute is double-quoted so formatter arguments can use single quotes.
   */
  static String fmt(String value, String call) throws ConnectorException {
    AttributeMetadata in = new AttributeMetadata();
    in.set("v", value);
    String script = ScriptEngineTest.HEAD + "<rsb:set attr='_out.r' value=\"[_input.v | " + call + "]\"/><rsb:push/></rsb:script>";
    return FormatContext.run(script, "GET", in, null)[0].get("r");
  }

  static String error(String value, String call) {
    return assertThrows(ConnectorException.class, () -> fmt(value, call)).getMessage();
  }

  @Test
  void mathFormatters() throws Exception {
    assertEquals("4", fmt("16", "sqrt()"));
    // Whole results such as sqrt(16) print without a fraction, while others keep full double
    // precision.
    assertEquals("1.4142135623730951", fmt("2", "sqrt()"));
    assertEquals("6", fmt("3", "multiply()"));
    assertEquals("10", fmt("2.5", "multiply(4)"));
    assertEquals("1", fmt("7", "modulo(3)"));
    assertEquals("You must set one parameter.", error("7", "modulo()"));
    // The input is pi/4, and floating-point rounding gives 1.0000000000000002 instead of exactly
    // 1.
    assertEquals("1.0000000000000002", fmt("0.7853981633974483", "cot()"));
    assertEquals("The value [word] is not a valid number.", error("word", "cot()"));
    assertEquals("-1", fmt("-3", "sign()"));
    // Negative zero gives sign 0, not -1.
    assertEquals("0", fmt("-0", "sign()"));
    // The expression ignores the empty input: 3**3 is 27, times 2 is 54.
    assertEquals("54", fmt("", "expr('3**3*2')"));
  }

  @Test
  void textTests() throws Exception {
    assertEquals("true", fmt("abc1", "isalphanum()"));
    assertEquals("no", fmt("a-b", "isalphanum('yes', 'no')"));
    assertEquals("true", fmt("123", "isnumeric()"));
    assertEquals("false", fmt("12.3", "isnumeric()"));
    // Formatters chain left to right, so "Yes" from isnumeric is then lowercased.
    assertEquals("yes", fmt("12", "isnumeric('Yes', 'No') | tolower()"));
    // Index 1 picks "c" from the comma-separated text; an empty separator with index -1 picks "a"
    // from the space-separated text.
    assertEquals("c", fmt("a,b,c", "rsplit(',', 1)"));
    assertEquals("a", fmt("a b c", "rsplit('', -1)"));
    assertEquals("You must set two paramters.", error("a", "rsplit(',')"));
    // Each '%' gets the escape character in front, giving a\%b\%.
    assertEquals("a\\%b\\%", fmt("a%b%", "escapecharacter('%', '\\')"));
    assertEquals("You passed an incorrect number of arguments to escapecharacter", error("x", "escapecharacter('x')"));
  }

  @Test
  void linksAndRandomText() throws Exception {
    // The link text is HTML-escaped; a second argument adds a subject query.
    assertEquals("<a href=\"mailto:a@b.example\">Ann &amp; Bob</a>", fmt("Ann & Bob", "mailto('a@b.example')"));
    assertEquals("<a href=\"mailto:a@b.example?subject=Hi\">x</a>", fmt("x", "mailto('a@b.example', 'Hi')"));
    assertEquals("You must set at least one parameter.", error("x", "mailto()"));
    // Eight characters alternate digit and letter, with the letter case fixed by position;
    // randomtext(3) keeps the first three of that pattern.
    assertTrue(fmt("", "randomtext()").matches("[0-9][a-z][0-9][A-Z][0-9][a-z][0-9][a-z]"));
    assertTrue(fmt("", "randomtext(3)").matches("[0-9][a-z][0-9]"));
  }

  @Test
  void filesAndDates(@TempDir Path dir) throws Exception {
    File file = Files.writeString(dir.resolve("f.txt"), "x").toFile();
    // A fixed modification time makes the expected text predictable; it is formatted in the
    // default time zone with the same sortable pattern.
    assertTrue(file.setLastModified(1700000000000L));
    assertEquals("true", fmt(dir.toString(), "direxists()"));
    assertEquals("no", fmt(file.getPath(), "direxists('yes', 'no')"));
    SimpleDateFormat sortable = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    assertEquals(sortable.format(new Date(1700000000000L)), fmt(file.getPath(), "filemodifiedtime()"));
    Date created = new Date(Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis());
    assertEquals(sortable.format(created), fmt(file.getPath(), "filecreationtime()"));
    // An empty path gives an empty result instead of an error.
    assertEquals("", fmt("", "filecreationtime()"));

    // The month prints without a leading zero.
    assertEquals("3", fmt("2024-03-15", "month()"));
    assertEquals("2024", fmt("2024-03-15 10:00:00", "year()"));
    assertTrue(error("March", "year()").contains("March"));
    SimpleDateFormat year = new SimpleDateFormat("yyyy");
    year.setTimeZone(TimeZone.getTimeZone("UTC"));
    assertEquals(year.format(new Date()), fmt("", "utcdate('yyyy')"));
    // a Windows file time: 100 ns units since 1601-01-01 UTC
    long since1601 = java.time.temporal.ChronoUnit.MILLIS.between(java.time.Instant.parse("1601-01-01T00:00:00Z"), java.time.Instant.now()) * 10000;
    long fileTime = Long.parseLong(fmt("", "utcdate('file')"));
    assertTrue(fileTime >= since1601 && fileTime - since1601 < 600_000_000L, fileTime + " " + since1601);
  }

  @Test
  void itemFormatterTabulatesTheItem() throws Exception {
    AttributeMetadata in = new AttributeMetadata();
    in.set("b", "x<y");
    in.set("a", "1");
    in.addEntry("m", "p");
    in.addEntry("m", "q&r");
    // [_input.*] renders the whole item as an HTML table.
    String script = ScriptEngineTest.HEAD + "<rsb:set attr='_out.t' value='[_input.*]'/><rsb:push/></rsb:script>";
    // Rows are sorted by name although b was set first, values are HTML-escaped, and the
    // two-valued m becomes a nested table.
    assertEquals("<table><tr><td>a</td><td>1</td></tr><tr><td>b</td><td>x&lt;y</td></tr>"
        + "<tr><td>m</td><td><table><tr><td>p</td></tr><tr><td>q&amp;r</td></tr></table></td></tr></table>",
        FormatContext.run(script, "GET", in, null)[0].get("t"));
  }

  @Test
  void jsonExtract() throws Exception {
    String json = "{\"a\":{\"b\":[1,\"two\\\"s\"]}}";
    // The extracted object keeps its inner escaped quote unchanged.
    assertEquals("{\"b\":[1,\"two\\\"s\"]}", fmt(json, "json_extract('$.a')"));
  }
}
