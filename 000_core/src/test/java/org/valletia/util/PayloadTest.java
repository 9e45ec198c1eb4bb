/*
 * Exercises Payload in two ways: reads that advance one shared position through a byte array, and
 * writes that build a byte array field by field.
 */
package org.valletia.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class PayloadTest
{

    @Test
    public void readsFieldsAndDefaultsWhenShort()
    {
        Payload p = new Payload(new byte[] { '$', '$', (byte)0xC8, 0x01, 0x02, 'a', 0, 'b' });
        assertEquals("$$", p.readString(2, false));
        assertEquals(200L, p.readULong(1, 0L));
        // Multi-byte reads are big-endian, so bytes 0x01,0x02 give 0x0102 = 258.
        assertEquals(0x0102L, p.readULong(2, 0L));
        // A string read stops at the 0 byte, so the next read starts at 'b'. Once the bytes run
        // out, strings come back empty and numbers fall back to the given default.
        assertEquals("a", p.readString(p.getMaximumReadLength()));
        assertEquals("b", p.readString(p.getMaximumReadLength()));
        assertEquals("", p.readString(p.getMaximumReadLength()));
        assertEquals(-1L, p.readULong(2, -1L));
    }

    @Test
    public void writesFixedLengthFields()
    {
        Payload p = new Payload();
        // The false argument writes little-endian (2, 1) and the two-argument form big-endian (3,
        // 4); the string is zero-padded to 4 bytes.
        p.writeULong(0x0102, 2, false);
        p.writeULong(0x0304, 2);
        p.writeString("ab", 4, true);
        assertEquals(8, p.getSize());
        assertArrayEquals(new byte[] { 2, 1, 3, 4, 'a', 'b', 0, 0 }, p.getBytes());
    }

}
