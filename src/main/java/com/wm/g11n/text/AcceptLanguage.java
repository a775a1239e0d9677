package com.wm.g11n.text;

import java.util.StringTokenizer;

/**
 * Reads an HTTP Accept-Language value ("da, en-gb;q=0.8, en;q=0.7").
 */
public class AcceptLanguage
{
    /**
     * The language the client prefers most: the tag with the highest quality (the first of equal
     * ones), "*" and tags of quality 0 left out. A value that names no usable language is an
     * IllegalArgumentException.
     */
    public static String getLanguage(String acceptLanguage)
    {
        if (acceptLanguage == null) {
            throw new IllegalArgumentException("No Accept-Language value");
        }
        String best = null;
        double bestQ = 0.0;
        // Empty items between commas are skipped by the tokenizer; an empty or blank value ends in
        // the exception below.
        StringTokenizer st = new StringTokenizer(acceptLanguage, ",");
        while (st.hasMoreTokens()) {
            String part = st.nextToken().trim();
            double q = 1.0;
            int semi = part.indexOf(';');
            if (semi >= 0) {
                String param = part.substring(semi + 1).trim();
                part = part.substring(0, semi).trim();
                // Only a parameter right after the first ';' is read as the quality; anything else
                // leaves q at 1.0.
                if (param.startsWith("q=")) {
                    try {
                        q = Double.parseDouble(param.substring(2).trim());
                    } catch (NumberFormatException e) {
                        // An unreadable quality counts as 0, so the tag is never chosen.
                        q = 0.0;
                    }
                }
            }
            if (part.length() == 0 || part.equals("*") || !part.matches("[A-Za-z]{1,8}(-[A-Za-z0-9]{1,8})*")) {
                continue;
            }
            // Strictly greater: the first of equal qualities wins, and bestQ starting at 0 drops
            // q=0.
            if (q > bestQ) {
                best = part;
                bestQ = q;
            }
        }
        if (best == null) {
            throw new IllegalArgumentException("No usable language in \"" + acceptLanguage + "\"");
        }
        return best;
    }
}
