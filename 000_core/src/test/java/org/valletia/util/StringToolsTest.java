/*
 * Checks the StringTools parsing helpers, which return the given default instead of failing, and
 * the text formatting helpers.
 */
package org.valletia.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class StringToolsTest
{

    @Test
    public void parsingFallsBackToTheDefault()
    {
        // A leading non-digit makes the value invalid. Leading digits followed by text
        // ("1201:text") still parse, and surrounding spaces are trimmed.
        assertEquals(7, StringTools.parseInt("x7", 7));
        assertEquals(1201, StringTools.parseInt("1201:text", -1));
        assertEquals(12, StringTools.parseInt(" 12 ", 7));
        assertEquals(-1L, StringTools.parseLong(null, -1L));
        assertEquals(2.5, StringTools.parseDouble("2.5", 0.0), 0.0);
        assertTrue(StringTools.parseBoolean("yes", false));
        assertTrue(StringTools.parseBoolean("maybe", true));
        assertEquals(Integer.valueOf(5), StringTools.parseNumber("5", Integer.class, null));
        // With no target class there is nothing to parse into, so the null default comes back.
        assertNull(StringTools.parseNumber("5", null, null));
        assertEquals(0x1F, StringTools.parseHexInt("1f", 0));
        assertTrue(StringTools.isLong("123", true));
        assertFalse(StringTools.isLong("12a", true));
    }

    @Test
    public void textConversions()
    {
        assertEquals("a &lt;b&gt;<br>c", StringTools.htmlFilterText("a <b>\nc"));
        // split keeps the empty field between adjacent separators, while parseArray trims and
        // drops empty fields.
        assertArrayEquals(new String[] { "a", "", "b" }, StringTools.split("a||b", '|'));
        assertArrayEquals(new String[] { "a", "b" }, StringTools.parseArray(" a  b ", ' '));
        assertEquals("007", StringTools.format(7, "000"));
        // Non-printable bytes are replaced by the given character. The hex form uses two uppercase
        // digits per byte: 10 becomes 0A and 27 becomes 1B.
        assertEquals("a.b", StringTools.toStringValue(new byte[] { 'a', 1, 'b' }, '.'));
        assertEquals("0A1B", StringTools.toHexString(new byte[] { 10, 27 }));
    }

}
