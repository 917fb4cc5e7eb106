/*
 * Tests ConnectionParam's parsing of name=value text: an optional subscript, quoting and escapes,
 * case-insensitive name matching, and conversion of the value to int, long or boolean. A value
 * that cannot be converted must fail with error 202.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class NetConnectionParamTest {

    @Test
    void parsesNameSubscriptAndTypedValues() {
        // The subscript is stripped from the name. Inside the quotes, \t and \" are decoded to a
        // tab and a quote.
        ConnectionParam p = new ConnectionParam("Header[2] = \"a\\tb\\\"c\"", true);
        assertEquals("Header", p.getName());
        assertTrue(p.nameMatches("header"));
        assertEquals("a\tb\"c", p.getValue());
        assertFalse(p.hasNoValue());
        // The hex value 0x1F is 31.
        assertEquals(31, new ConnectionParam("Size=0x1F").getIntValue());
        // This value is too large for an int, so only the long getter can hold it.
        assertEquals(5000000000L, new ConnectionParam("Big=5000000000").getLongValue());
        // Spaces around the value are trimmed before the boolean is read.
        assertTrue(new ConnectionParam("On= Yes ").getBooleanValue());
        assertFalse(new ConnectionParam("On=0").getBooleanValue());
        // A bare name with no "=" reports that it has no value.
        ConnectionParam query = new ConnectionParam("SignatureID");
        assertTrue(query.hasNoValue());
        // A lone opening quote gives an empty value.
        assertEquals("", new ConnectionParam("Empty=\"").getValue());
    }

    @Test
    void badValuesGiveError202() {
        ConnectionParam p = new ConnectionParam("Flag=maybe");
        // The same invalid text fails every typed getter with code 202.
        assertEquals(202, assertThrows(CrmException2.class, p::getBooleanValue).getErrorCode());
        assertEquals(202, assertThrows(CrmException2.class, p::getIntValue).getErrorCode());
        assertEquals(202, assertThrows(CrmException2.class, p::getLongValue).getErrorCode());
    }
}
