package com.wm.util.coder;

import com.wm.util.Values;

/**
 * An object that the coders write as its Values, and make again from them.
 */
public interface ValuesCodable
{
    public Values getValues();

    /**
     * The counterpart of getValues: takes the Values read back and sets the object's state from
     * them.
     */
    public void setValues(Values values);
}
