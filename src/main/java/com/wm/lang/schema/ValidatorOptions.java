package com.wm.lang.schema;

/**
 * How a validation runs: how many errors it collects before it stops (-1 for all), and whether a
 * record that is not closed may hold fields its definition does not name.
 */
public class ValidatorOptions
{
    private int maxErrors = -1;
    private boolean ignoreContent;

    public int getMaxErrors()
    {
        return maxErrors;
    }

    public void setMaxErrors(int n)
    {
        maxErrors = n;
    }

    /** Whether the values of string fields go unchecked against their options. */
    public boolean isIgnoreContent()
    {
        return ignoreContent;
    }

    public void setIgnoreContent(boolean b)
    {
        ignoreContent = b;
    }
}
