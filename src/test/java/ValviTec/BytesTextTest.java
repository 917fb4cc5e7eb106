/*
 * Tests text helpers: a delimiter tokenizer, a parser that splits address-style lists into
 * ValueItem entries and joins them back, a regex wrapper with option flags, two string
 * collections, a type-converting list iterator, and the id and constants utilities. Most tests
 * reuse one instance with new input, so they also check that earlier state is replaced rather than
 * kept.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class BytesTextTest {

    /**
     * Drains the tokenizer until hasMoreTokens is false, which the caller relies on when it calls
     * nextToken once more afterwards.
     */
    private static List<String> tokens(DelimitedTokenizer t) {
        List<String> out = new ArrayList<>();
        while (t.hasMoreTokens()) out.add(t.nextToken());
        return out;
    }

    @Test
    void tokenizerSkipsOrKeepsEmptyTokens() {
        DelimitedTokenizer t = new DelimitedTokenizer();
        // By default any listed character splits and runs of delimiters give no empty tokens, so
        // "a,,b; c" yields a, b and c.
        t.setInput("a,,b; c", ",; ");
        assertEquals(Arrays.asList("a", "b", "c"), tokens(t));
        t.setInput("a,,b,", ",");
        // With this setting an empty token is kept between two adjacent delimiters, so "a,,b,"
        // yields a, "" and b; the trailing delimiter is not counted by hasMoreTokens.
        t.setReturnDelims(false);
        assertEquals(Arrays.asList("a", "", "b"), tokens(t));
        // Once the tokens are drained, nextToken still answers with an empty string instead of
        // throwing.
        assertEquals("", t.nextToken());
        t.reset();
        // A null delimiter set leaves the whole input as one token, spaces included.
        t.setInput("one two", null);
        assertEquals(Arrays.asList("one two"), tokens(t));
    }

    @Test
    void valueListParsesAndJoins() {
        Vector items = new Vector();
        // This item carries tag 2, so setting and joining with tag 1 must leave it in place, as
        // the last join check shows.
        items.add(new ValueItem("keep", "other@x", "", 2));
        // Commas and semicolons both separate entries, a quoted name may itself contain a comma,
        // and only the text inside angle brackets becomes the value.
        ValueListParser.setItems(items, "John <j@x>, \"Doe, Jane\" <jd@x>; <k@x>", 1);
        assertEquals("j@x, jd@x, k@x", ValueListParser.joinItems(items, 1));
        // A bare entry with no brackets is taken whole, and setting again replaces the earlier
        // tag-1 items instead of adding to them.
        ValueListParser.setItems(items, "solo", 1);
        assertEquals("solo", ValueListParser.joinItems(items, 1));
        assertEquals("other@x", ValueListParser.joinItems(items, 2));
        // An unclosed bracket still ends at the next comma: the first entry has name "Doe, J" and
        // value jd@x, and exactly two entries are found.
        ValueListParser p = new ValueListParser("\"Doe, J\" <jd@x, K <k@x>");
        assertTrue(p.advance());
        assertEquals("Doe, J", p.getType());
        assertEquals("jd@x", p.getValue());
        assertTrue(p.advance());
        assertFalse(p.advance());
    }

    @Test
    void regexPatternOptionsAndReplace() {
        // Flag 4 makes matching ignore case, so "AES-256" matches the lowercase alternatives while
        // group 1 keeps the input's case.
        RegexPattern p = new RegexPattern("^(aes|des)[-_]?(\\d+)?$", 4);
        RegexMatch m = p.newMatcher("AES-256");
        assertTrue(m.matches());
        assertEquals("AES", m.group(1));
        assertEquals("256", m.group(2));
        RegexMatch bare = p.newMatcher("des");
        assertTrue(bare.matches());
        // An optional group that took no part reports false from groupMatched and an empty string,
        // not null, from group.
        assertFalse(bare.groupMatched(2));
        assertEquals("", bare.group(2));
        assertFalse(p.newMatcher("rc4").matches());
        // Flag 1 lets the dot match a newline.
        assertTrue(new RegexPattern("a.b", 1).newMatcher("a\nb").matches());
        // Each run of digits is replaced once, so "1" and "22" each become a single "-".
        assertEquals("x-y-z", RegexPattern.regexReplace("x1y22z", "\\d+", "-"));
        String same = "none";
        // With no match the same String instance is returned, not a copy.
        assertSame(same, RegexPattern.regexReplace(same, "\\d", "-"));
    }

    @Test
    void stringVectorAndStringList() {
        StringVector v = new StringVector();
        v.addElement("ab");
        v.addInt(42);
        // addPrefix keeps the first 3 characters, "abc", and appendToLast then makes it "abc!".
        v.addPrefix("abcdef", 3);
        v.appendToLast("!");
        // setElement accepts a Utf8Text, and toArray returns its text.
        v.setElement(0, new Utf8Text("n", "über"));
        assertEquals(Arrays.asList("über", "42", "abc!"), Arrays.asList(v.toArray()));
        assertEquals(42, v.getInt(1));
        // getInt on a non-numeric element gives 0.
        assertEquals(0, v.getInt(0));
        assertEquals(2, v.indexOf("abc!"));
        // truncate(5) on three elements pads with empty strings up to size 5; removeLast then
        // leaves 4.
        v.truncate(5);
        assertEquals("", v.getElement(4));
        v.removeLast();
        assertEquals(4, v.size());
        StringList l = new StringList();
        l.add("x");
        assertEquals("x", l.getValue(0));
        assertEquals(1, l.size());
    }

    @Test
    void convertingListIteratorReadOnly() {
        List<Integer> backing = new ArrayList<>(Arrays.asList(1, 2, 3));
        // Values written through set and add are turned into backing Integers by convert, and
        // values read back are turned by toOuter into "#"-prefixed strings.
        class Strings extends ConvertingListIterator<String, Integer> {
            Strings(ListIterator it, boolean ro) { super(it, ro); }
            protected Integer convert(String s) { return Integer.valueOf(s); }
            protected String toOuter(Object o) { return "#" + o; }
        }
        Strings it = new Strings(backing.listIterator(), false);
        assertEquals("#1", it.next());
        it.set("10");
        // add inserts after the current element, so previous returns the new one and the list
        // becomes 10, 15, 2, 3.
        it.add("15");
        assertEquals("#15", it.previous());
        assertEquals(Arrays.asList(10, 15, 2, 3), backing);
        // With the read-only flag every mutating call throws, and the backing list keeps its four
        // elements.
        Strings ro = new Strings(backing.listIterator(), true);
        ro.next();
        assertThrows(UnsupportedOperationException.class, () -> ro.set("0"));
        assertThrows(UnsupportedOperationException.class, () -> ro.add("0"));
        assertThrows(UnsupportedOperationException.class, ro::remove);
        assertEquals(4, backing.size());
    }

    @Test
    void idsAndTextConstants() {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < 100; i++) {
            String id = UniqueIdGenerator.generateId();
            // Ids are 1 to 8 lowercase hex digits, so leading zeros are not padded out.
            assertTrue(id.matches("[0-9a-f]{1,8}"), id);
            ids.add(id);
        }
        // A few duplicates among 100 draws are tolerated rather than requiring all to be distinct.
        assertTrue(ids.size() > 95);
        assertArrayEquals(System.lineSeparator().getBytes(), TextConstants.LINE_SEPARATOR_BYTES);
        assertTrue(TextConstants.getJdkVersion().startsWith("JDK"));
    }
}
