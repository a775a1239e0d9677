/*
 * Matches a whole string against a pattern made of literal characters, '?' and '*', comparing both
 * in lower case. The private match walks the pattern and the string together, and at a star it
 * backtracks by trying every place where the rest of the pattern could start.
 */
package com.wm.util;

/**
 * Matches strings against a wildcard pattern, ignoring case: '*' stands for any run of
 * characters (also none), '?' for any one character.
 */
public class StringMatcher
{
    private final String pattern;

    public StringMatcher(String pattern)
    {
        // A null pattern becomes empty, which matches only the empty string.
        this.pattern = pattern == null ? "" : pattern.toLowerCase();
    }

    public boolean match(String s)
    {
        if (s == null) {
            return false;
        }
        return match(pattern, 0, s.toLowerCase(), 0);
    }

    private static boolean match(String p, int pi, String s, int si)
    {
        while (pi < p.length()) {
            char c = p.charAt(pi);
            if (c == '*') {
                while (pi < p.length() && p.charAt(pi) == '*') {
                    pi++;
                }
                if (pi == p.length()) {
                    return true;
                }
                // k runs up to s.length(), so a star may also match nothing at the end. For
                // example, "*.jar" against "lib.jar" succeeds when k reaches 3.
                for (int k = si; k <= s.length(); k++) {
                    if (match(p, pi, s, k)) {
                        return true;
                    }
                }
                return false;
            }
            if (si >= s.length() || (c != '?' && c != s.charAt(si))) {
                return false;
            }
            pi++;
            si++;
        }
        return si == s.length();
    }
}
