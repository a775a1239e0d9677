package com.wm.lang.xml.token;

/**
 * Malformed markup found while reading tokens or building the tree from them.
 */
public class TokenException extends Exception
{
    private static final long serialVersionUID = 1L;

    private int line = -1;

    public TokenException(String message)
    {
        super(message);
    }

    public TokenException(String message, int line)
    {
        // The line is added to the message only when positive; the one-argument constructor leaves
        // it at -1.
        super(line > 0 ? message + " (line " + line + ")" : message);
        this.line = line;
    }

    public int getLine()
    {
        return line;
    }
}
