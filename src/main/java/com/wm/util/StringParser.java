package com.wm.util;

/**
 * Splits text into tokens at any of the delimiter characters, like StringTokenizer, except that
 * text between a pair of quote characters is one token (without its quotes) even when it holds
 * delimiters. Empty tokens are skipped; delimiters are returned as tokens when asked.
 */
public class StringParser
{
    private final String text;
    private final String delims;
    private final String quotes;
    private final boolean returnDelims;
    private int pos = 0;

    public StringParser(String text, String delims, String quotes, boolean returnDelims)
    {
        this.text = text == null ? "" : text;
        this.delims = delims == null ? "" : delims;
        this.quotes = quotes == null ? "" : quotes;
        this.returnDelims = returnDelims;
    }

    private boolean isDelim(char c)
    {
        return delims.indexOf(c) >= 0;
    }

    public boolean hasMoreTokens()
    {
        // When delimiters are returned, any character left starts a token.
        if (returnDelims) {
            return pos < text.length();
        }
        // Looks ahead without moving pos. Nothing left but delimiters means no token.
        int p = pos;
        while (p < text.length() && isDelim(text.charAt(p))) {
            p++;
        }
        return p < text.length();
    }

    public String nextToken()
    {
        if (!returnDelims) {
            while (pos < text.length() && isDelim(text.charAt(pos))) {
                pos++;
            }
        }
        if (pos >= text.length()) {
            throw new java.util.NoSuchElementException();
        }
        char c = text.charAt(pos);
        if (isDelim(c)) {
            pos++;
            return String.valueOf(c);
        }
        if (quotes.indexOf(c) >= 0) {
            // An unclosed quote runs to the end of the text. With delims " " and quotes "\"", the
            // text x "a b gives x, then a b.
            int end = text.indexOf(c, pos + 1);
            if (end < 0) {
                end = text.length();
            }
            // A quote pair with nothing between gives an empty token, even though empty tokens are
            // skipped elsewhere.
            String tok = text.substring(pos + 1, end);
            // Steps past the closing quote. The min keeps pos at the end of the text for an
            // unclosed quote.
            pos = Math.min(end + 1, text.length());
            return tok;
        }
        int start = pos;
        // A quote character inside an unquoted token stays part of that token.
        while (pos < text.length() && !isDelim(text.charAt(pos))) {
            pos++;
        }
        return text.substring(start, pos);
    }
}
