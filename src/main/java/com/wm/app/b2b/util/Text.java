package com.wm.app.b2b.util;

/**
 * Text helpers for the Java sources of services.
 */
public class Text
{
    /**
     * Takes from every line the indent all its non-blank lines share, so that a method body cut
     * from a class starts at the left margin.
     */
    public static String unindent(String text)
    {
        if (text == null)
            return null;
        // The -1 keeps trailing empty lines, so a final line break survives.
        String[] lines = text.split("\r?\n", -1);
        int common = Integer.MAX_VALUE;
        for (int i = 0; i < lines.length; i++)
        {
            String l = lines[i];
            // Blank lines do not count toward the shared indent. A tab and a space each count as
            // one.
            if (l.trim().length() == 0)
                continue;
            int n = 0;
            while (n < l.length() && (l.charAt(n) == ' ' || l.charAt(n) == '\t'))
                n++;
            common = Math.min(common, n);
        }
        // All lines blank: nothing is removed.
        if (common == Integer.MAX_VALUE)
            common = 0;
        // Lines are joined with the platform separator, whatever breaks the text had.
        String eol = System.getProperty("line.separator");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.length; i++)
        {
            String l = lines[i];
            // Example: "    a" and "      b" share 4, giving "a" and "  b". A blank line shorter
            // than the shared indent becomes "".
            sb.append(l.length() >= common ? l.substring(common) : l.trim());
            if (i < lines.length - 1)
                sb.append(eol);
        }
        return sb.toString();
    }
}
