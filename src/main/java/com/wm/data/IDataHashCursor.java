package com.wm.data;

/**
 * A cursor that moves straight to an element by its key.
 */
public interface IDataHashCursor extends IDataCursor
{
    /**
     * Moves to the first element with the key; false when there is none.
     */
    public boolean seek(String key);
}
