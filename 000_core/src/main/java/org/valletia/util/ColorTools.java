/*
 * Parses and formats 24-bit RGB colors and blends two colors linearly. Parsing rejects anything
 * but six hex digits, and formatting prints uppercase hex.
 */
package org.valletia.util;

import java.awt.Color;

/**
*** Color tools
**/
public class ColorTools
{

    /* parse "#RRGGBB", "RRGGBB" or "0xRRGGBB", the default if not a color */
    public static Color parseColor(String s, Color dft)
    {
        String v = StringTools.trim(s);
        // Input is trimmed, then at most one prefix is removed.
        if (v.startsWith("#")) { v = v.substring(1); }
        else if (StringTools.startsWithIgnoreCase(v,"0x")) { v = v.substring(2); }
        // Exactly six hex digits. Three-digit or eight-digit forms return dft.
        if (!v.matches("[0-9a-fA-F]{6}")) {
            return dft;
        }
        // "FF8000" parses to 16744448, giving red 255, green 128 and blue 0.
        return new Color(Integer.parseInt(v, 16));
    }

    public static boolean isColor(String s)
    {
        return ColorTools.parseColor(s, null) != null;
    }

    /* color between c1 (weight 0.0) and c2 (weight 1.0) */
    public static Color mix(Color c1, Color c2, double weight)
    {
        // weight is clamped to [0,1]. Mixing black and white at 0.5 gives 127.5 per channel, which
        // rounds to 128.
        double w = Math.max(0.0, Math.min(1.0, weight));
        return new Color(
            (int)Math.round(c1.getRed()   + (c2.getRed()   - c1.getRed())   * w),
            (int)Math.round(c1.getGreen() + (c2.getGreen() - c1.getGreen()) * w),
            (int)Math.round(c1.getBlue()  + (c2.getBlue()  - c1.getBlue())  * w));
    }

    public static String toHexString(Color c)
    {
        return ColorTools.toHexString(c, true);
    }

    /* "#RRGGBB" (or "RRGGBB" without the '#') */
    public static String toHexString(Color c, boolean inclHash)
    {
        if (c == null) {
            return "";
        }
        // null gives ""; channels print as two uppercase hex digits each.
        return (inclHash? "#" : "") + String.format("%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }

}
