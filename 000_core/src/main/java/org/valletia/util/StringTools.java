/*
 * Static helpers that turn objects into text and text back into values: null-tolerant trimming and
 * blank checks, case-insensitive prefix and suffix tests, HTML escaping, splitting and joining,
 * lenient number and boolean parsing with defaults, and hex, binary and byte-string rendering. The
 * parse and pattern methods all run their input through trim(Object) first, so null, File and
 * InetAddress values parse the same way as strings. parseNumber combines the strict
 * isLong/isDouble checks with the lenient parsers. The class keeps no state beyond the HEX digit
 * table.
 */
package org.valletia.util;

import java.io.File;
import java.net.InetAddress;
import java.util.Random;
import java.util.Vector;

/**
*** String parsing, formatting and conversion tools
**/
public class StringTools
{

    // ------------------------------------------------------------------------

    public static final String HEX = "0123456789ABCDEF";

    // ------------------------------------------------------------------------

    /* fully qualified class name of the object (or of the class itself) */
    public static String className(Object obj)
    {
        if (obj == null) {
            return "null";
        } else if (obj instanceof Class) {
            return ((Class<?>)obj).getName();
        } else {
            return obj.getClass().getName();
        }
    }

    public static boolean isBlank(String s)
    {
        // trim() strips every char up to the space char, so "\t\n " counts as blank.
        return (s == null) || s.trim().isEmpty();
    }

    public static String blankDefault(String s, String dft)
    {
        // The default is returned for whitespace-only text too, not just null.
        return StringTools.isBlank(s)? dft : s;
    }

    /* trimmed string value, "" for null */
    public static String trim(Object obj)
    {
        if (obj == null) {
            return "";
        } else if (obj instanceof File) {
            return ((File)obj).getPath().trim();
        } else if (obj instanceof InetAddress) {
            // getHostAddress gives only the numeric address, without the "host/" part that
            // InetAddress.toString() adds.
            return ((InetAddress)obj).getHostAddress();
        } else {
            return obj.toString().trim();
        }
    }

    public static String trim(String s)
    {
        return (s != null)? s.trim() : "";
    }

    public static boolean startsWithIgnoreCase(String s, String prefix)
    {
        // regionMatches returns false when prefix is longer than s, so no length check is needed;
        // an empty prefix matches any non-null s.
        return (s != null) && (prefix != null) && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static boolean endsWithIgnoreCase(String s, String suffix)
    {
        // The offset is the suffix's start in s: for "Data.XML" and ".xml" the region starts at 8
        // - 4 = 4.
        return (s != null) && (suffix != null) && (s.length() >= suffix.length()) &&
            s.regionMatches(true, s.length() - suffix.length(), suffix, 0, suffix.length());
    }

    // ------------------------------------------------------------------------

    /* text escaped for HTML, with line breaks for "\n" */
    public static String htmlFilterText(String s)
    {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '&' : sb.append("&amp;");  break;
                case '<' : sb.append("&lt;");   break;
                case '>' : sb.append("&gt;");   break;
                case '"' : sb.append("&quot;"); break;
                case '\n': sb.append("<br>");   break;
                // Carriage returns are dropped, so "\r\n" becomes a single "<br>".
                case '\r': break;
                default  : sb.append(ch);       break;
            }
        }
        return sb.toString();
    }

    public static String replicateString(String s, int count)
    {
        // A null string or a count of zero or less gives "", so callers can pass a computed width
        // that may come out negative.
        return ((s == null) || (count <= 0))? "" : s.repeat(count);
    }

    public static String replace(String s, String oldStr, String newStr)
    {
        // An empty oldStr would match between every char, so s is returned unchanged; a null
        // newStr deletes each occurrence.
        return ((s == null) || (oldStr == null) || oldStr.isEmpty())? s : s.replace(oldStr, (newStr != null)? newStr : "");
    }

    public static String replaceWhitespace(String s, char ch)
    {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Each whitespace char is swapped one for one, so the length never changes.
            sb.append(Character.isWhitespace(c)? ch : c);
        }
        return sb.toString();
    }

    /* remove every occurrence of the char */
    public static String stripChars(String s, char ch)
    {
        return (s == null)? null : s.replace(String.valueOf(ch), "");
    }

    /* keep only the chars found in 'chars' (starting at index 'start') */
    public static String stripChars(String s, String chars, int start)
    {
        if ((s == null) || (chars == null)) {
            return s;
        }
        // The text before start is copied unchanged, with start clamped to 0..length:
        // stripChars("ab-12-3", "0123456789", 2) keeps "ab" and then "123", giving "ab123".
        StringBuilder sb = new StringBuilder(s.substring(0, Math.min(Math.max(start,0), s.length())));
        for (int i = Math.max(start,0); i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) >= 0) { sb.append(s.charAt(i)); }
        }
        return sb.toString();
    }

    public static String leftAlign(String s, int width)
    {
        String v = (s != null)? s : "";
        // Text already at or past the width is returned as is, never cut.
        return (v.length() >= width)? v : v + StringTools.replicateString(" ", width - v.length());
    }

    /* zero-padded number, the pattern gives the width ("000") */
    public static String format(int val, String pattern)
    {
        int w = (pattern != null)? pattern.length() : 0;
        // Only the pattern's length is used, not its chars: format(7, "000") gives "007",
        // format(-7, "000") gives "-07", and format(1234, "00") stays "1234".
        return (w > 0)? String.format("%0" + w + "d", val) : String.valueOf(val);
    }

    public static String createRandomString(int len)
    {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random r = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // Each char is drawn from 26 lowercase letters and 10 digits; a len of zero or less
            // gives "".
            sb.append(chars.charAt(r.nextInt(chars.length())));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------------

    /* split at each 'ch' (no trimming); empty array for null */
    public static String[] split(String s, char ch)
    {
        if (s == null) {
            return new String[0];
        }
        Vector<String> v = new Vector<String>();
        int p = 0;
        // p marks the start of the current token and i the next separator; "a,,b," yields "a", "",
        // "b" and then the trailing "" added below, four tokens in all.
        for (int i = s.indexOf(ch); i >= 0; p = i + 1, i = s.indexOf(ch, p)) {
            v.add(s.substring(p, i));
        }
        // The text after the last separator is always added, so text without the char gives one
        // token and "" gives [""].
        v.add(s.substring(p));
        return v.toArray(new String[v.size()]);
    }

    /* split into trimmed, non-empty tokens */
    public static String[] parseArray(String s, char ch)
    {
        Vector<String> v = new Vector<String>();
        for (String t : StringTools.split(s, ch)) {
            // Blank tokens are dropped and the rest trimmed: " a , ,b " split at ',' gives ["a",
            // "b"]; null gives an empty array.
            if (!t.trim().isEmpty()) { v.add(t.trim()); }
        }
        return v.toArray(new String[v.size()]);
    }

    public static String[] parseStringArray(String s, char ch)
    {
        // Unlike parseArray, tokens keep their spaces and empty tokens stay.
        return StringTools.split(s, ch);
    }

    public static String join(String a[], String sep)
    {
        return (a == null)? "" : String.join((sep != null)? sep : "", a);
    }

    public static String join(String a[], char sep)
    {
        return StringTools.join(a, String.valueOf(sep));
    }

    public static String join(int a[], String sep)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; (a != null) && (i < a.length); i++) {
            // The separator goes before every element except the first; a null array gives "".
            sb.append((i > 0)? sep : "").append(a[i]);
        }
        return sb.toString();
    }

    public static String join(double a[], String sep)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; (a != null) && (i < a.length); i++) {
            // Elements print in Double.toString form, so 1 becomes "1.0".
            sb.append((i > 0)? sep : "").append(a[i]);
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------------

    public static int parseInt(Object val, int dft)
    {
        if (val instanceof Number) { return ((Number)val).intValue(); }
        // Values outside the int range are narrowed by the cast rather than replaced by dft:
        // "4294967297" gives 1.
        return (int)StringTools.parseLong(val, (long)dft);
    }

    /* the leading integer ("1201:text" is 1201), else the default */
    public static long parseLong(Object val, long dft)
    {
        if (val instanceof Number) { return ((Number)val).longValue(); }
        // The pattern is anchored at the start of the trimmed text, so " +12ab" gives 12 while
        // "x12" finds nothing and gives dft.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^[-+]?\\d+").matcher(StringTools.trim(val));
        try {
            return m.find()? Long.parseLong(m.group()) : dft;
        } catch (NumberFormatException nfe) {
            return dft;
        }
    }

    public static double parseDouble(Object val, double dft)
    {
        if (val instanceof Number) { return ((Number)val).doubleValue(); }
        try {
            // Anything Double.parseDouble accepts is taken, including "NaN" and "1e3"; null trims
            // to "" and falls back to dft.
            return Double.parseDouble(StringTools.trim(val));
        } catch (NumberFormatException nfe) {
            return dft;
        }
    }

    /* "true/yes/on/1" or "false/no/off/0", else the default */
    public static boolean parseBoolean(Object val, boolean dft)
    {
        // Any other object is judged by its trimmed, lowercased text, so Integer 1 gives true and
        // Integer 2 gives dft.
        if (val instanceof Boolean) { return (Boolean)val; }
        String v = StringTools.trim(val).toLowerCase();
        if (v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1")) {
            return true;
        } else if (v.equals("false") || v.equals("no") || v.equals("off") || v.equals("0")) {
            return false;
        }
        return dft;
    }

    public static int parseHexInt(String val, int dft)
    {
        try {
            String v = StringTools.trim(val);
            // The "0x" prefix is optional in either case: "0xff" gives 255. Values above 7FFFFFFF
            // do not fit Integer.parseInt and give dft.
            return Integer.parseInt(StringTools.startsWithIgnoreCase(v,"0x")? v.substring(2) : v, 16);
        } catch (NumberFormatException nfe) {
            return dft;
        }
    }

    /* the value as an instance of numClass (so an Integer model keeps receiving Integers) */
    public static Number parseNumber(Object val, Class<?> numClass, Number dft)
    {
        if ((val == null) || (numClass == null)) {
            return dft;
        } else if (numClass == Integer.class) {
            // The strict check rejects text with trailing junk, so "12abc" gives dft here even
            // though parseInt alone would read 12; Number values skip the check.
            return (isLong(StringTools.trim(val),true) || (val instanceof Number))? (Number)Integer.valueOf(parseInt(val,0)) : dft;
        } else if (numClass == Long.class) {
            return (isLong(StringTools.trim(val),true) || (val instanceof Number))? (Number)Long.valueOf(parseLong(val,0L)) : dft;
        } else if (numClass == Short.class) {
            return (isLong(StringTools.trim(val),true) || (val instanceof Number))? (Number)Short.valueOf((short)parseInt(val,0)) : dft;
        } else if (numClass == Byte.class) {
            // The cast keeps the low eight bits: "300" becomes 44.
            return (isLong(StringTools.trim(val),true) || (val instanceof Number))? (Number)Byte.valueOf((byte)parseInt(val,0)) : dft;
        } else if (numClass == Float.class) {
            return (isDouble(StringTools.trim(val),true) || (val instanceof Number))? (Number)Float.valueOf((float)parseDouble(val,0.0)) : dft;
        } else if (numClass == Double.class) {
            return (isDouble(StringTools.trim(val),true) || (val instanceof Number))? (Number)Double.valueOf(parseDouble(val,0.0)) : dft;
        }
        // Any class other than the six listed gets dft.
        return dft;
    }

    // ------------------------------------------------------------------------

    /* strict: the whole (trimmed) string must be the value; else a leading value is enough */
    private static boolean isPattern(String s, String regex, boolean strict)
    {
        String v = StringTools.trim(s);
        // The lenient form only needs the value at the start: "12abc" passes as an integer. "."
        // does not match line breaks, so text with an inner newline fails it.
        return strict? v.matches(regex) : v.matches(regex + ".*");
    }

    public static boolean isInt(String s, boolean strict)
    {
        // The int round trip catches overflow: "3000000000" matches the pattern but parseInt wraps
        // it to -1294967296, so the two differ and the answer is false.
        return isPattern(s, "[-+]?\\d+", strict) && (parseLong(s, 0L) == (long)parseInt(s, 0));
    }

    public static boolean isLong(String s, boolean strict)
    {
        return isPattern(s, "[-+]?\\d+", strict);
    }

    public static boolean isDouble(String s, boolean strict)
    {
        // Accepts "1.", ".5", "1e5" and "-2.5E-3"; a lone "." or "e5" is rejected.
        return isPattern(s, "[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?", strict);
    }

    public static boolean isBoolean(String s, boolean strict)
    {
        String v = StringTools.trim(s).toLowerCase();
        // Accepts the same eight words as parseBoolean, and only as the whole trimmed text.
        return v.matches("true|false|yes|no|on|off|0|1");
    }

    // ------------------------------------------------------------------------

    /* index of a hex digit (0..15), -1 if not a hex digit */
    public static int hexIndex(char ch)
    {
        // Lowercase 'a'..'f' are uppercased first, so they map to 10..15.
        return HEX.indexOf(Character.toUpperCase(ch));
    }

    public static String toHexString(byte b[])
    {
        return (b == null)? "" : StringTools.toHexString(b, 0, b.length);
    }

    public static String toHexString(byte b[], int ofs, int len)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = ofs; (b != null) && (i < ofs + len) && (i < b.length); i++) {
            // The shift sign-extends negative bytes but the 0xF mask keeps only the high nibble:
            // (byte)0xA5 gives "A5". The loop stops at the array end, so a long len is clipped.
            sb.append(HEX.charAt((b[i] >> 4) & 0xF)).append(HEX.charAt(b[i] & 0xF));
        }
        return sb.toString();
    }

    public static String toBinaryString(byte b)
    {
        // Masking with 0xFF stops sign extension; the result is left-padded to eight digits: 5
        // gives "00000101", -1 gives "11111111".
        String s = Integer.toBinaryString(b & 0xFF);
        return StringTools.replicateString("0", 8 - s.length()) + s;
    }

    public static String toStringValue(byte b[])
    {
        return (b == null)? "" : new String(b, java.nio.charset.StandardCharsets.UTF_8);
    }

    /* bytes from 'ofs' to the end as a string */
    public static String toStringValue(byte b[], int ofs)
    {
        // ISO-8859-1 maps each byte to exactly one char, unlike the UTF-8 decoding above; an
        // offset at or past the end gives "".
        return ((b == null) || (ofs >= b.length))? "" : new String(b, ofs, b.length - ofs, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /* bytes as a string, each non-printable byte shown as 'repl' */
    public static String toStringValue(byte b[], char repl)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; (b != null) && (i < b.length); i++) {
            int c = b[i] & 0xFF;
            // Only printable ASCII 32..126 is kept; tab, newline and bytes 127 and up become repl.
            sb.append(((c >= 32) && (c < 127))? (char)c : repl);
        }
        return sb.toString();
    }

}
