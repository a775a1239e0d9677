package com.wm.app.b2b.server;

/**
 * How many fields of one name a service's input signature has.
 */
public class KeyCount
{
    private int count;

    /**
     * count is the number of fields of the name seen so far.
     */
    public KeyCount(int count)
    {
        this.count = count;
    }

    public int getKeyCount()
    {
        return count;
    }

    public void incrementKeyCount()
    {
        count++;
    }
}
