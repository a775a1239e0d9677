package com.wm.util;

/**
 * XML NCNames (names without a colon). encode makes any string a valid NCName by writing each
 * character that may not stand where it is as "_xHHHH_" (its UTF-16 code in hex), and an
 * underscore that would start such a sequence as "_x005F_"; decode reverses it.
 */
public class NCName
{
    private NCName()
    {
    }

    public static String encode(String s)
    {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The first character must be a name start, so a digit, '.' or '-' there is escaped.
            boolean ok = i == 0 ? isNameStart(c) : isNameChar(c);
            // An underscore that would read as the start of an escape is escaped itself, so decode
            // restores the literal text: "_x0041_" encodes as "_x005F_x0041_".
            if (c == '_' && isEscapeAt(s, i)) {
                ok = false;
            }
            if (ok) {
                sb.append(c);
            } else {
                // A char never exceeds four hex digits, so it is padded to four: a space gives
                // "_x0020_", a leading '1' gives "_x0031_".
                String hex = Integer.toHexString(c).toUpperCase();
                sb.append("_x").append("0000".substring(hex.length())).append(hex).append('_');
            }
        }
        return sb.toString();
    }

    public static String decode(String s)
    {
        // No escape marker means nothing to decode.
        if (s == null || s.indexOf("_x") < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '_' && isEscapeAt(s, i)) {
                sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                // Skips six more characters; the loop's own increment covers the seventh, the
                // closing underscore.
                i += 6;
            } else {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    /** Whether "_xHHHH_" starts at index i. */
    static boolean isEscapeAt(String s, int i)
    {
        // An escape needs seven characters from i; the length test comes first so charAt never
        // reads past the end.
        if (i + 7 > s.length() || s.charAt(i + 1) != 'x' || s.charAt(i + 6) != '_') {
            return false;
        }
        for (int k = i + 2; k < i + 6; k++) {
            if (Character.digit(s.charAt(k), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNameStart(char c)
    {
        return c == '_' || Character.isLetter(c);
    }

    public static boolean isNameChar(char c)
    {
        return isNameStart(c) || Character.isDigit(c) || c == '.' || c == '-'
            || Character.getType(c) == Character.NON_SPACING_MARK
            || Character.getType(c) == Character.COMBINING_SPACING_MARK;
    }

    /** Whether the string is a non-empty NCName. */
    public static boolean isValid(String s)
    {
        if (s == null || s.length() == 0 || !isNameStart(s.charAt(0))) {
            return false;
        }
        for (int i = 1; i < s.length(); i++) {
            if (!isNameChar(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
