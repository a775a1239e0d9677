package com.wm.lang.schema;

/**
 * How a validator works: how many errors it reports at most (-1 for all), whether it checks text
 * against the content types, and whether it traces its work.
 */
public class ValidatorOptions
{
    /**
     * -1 means no limit; Validator.error treats any value of 0 or less the same way.
     */
    private int maximumErrors = -1;
    /**
     * False by default, so text is checked against content types.
     */
    private boolean ignoreContent;
    private boolean verbose;

    public int getMaximumErrors()
    {
        return maximumErrors;
    }

    public void setMaximumErrors(int max)
    {
        maximumErrors = max;
    }

    public boolean isIgnoreContent()
    {
        return ignoreContent;
    }

    public void setIgnoreContent(boolean b)
    {
        ignoreContent = b;
    }

    public boolean isVerbose()
    {
        return verbose;
    }

    public void setVerbose(boolean b)
    {
        verbose = b;
    }
}
