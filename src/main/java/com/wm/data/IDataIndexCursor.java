package com.wm.data;

/**
 * A cursor that also moves by position.
 */
public interface IDataIndexCursor extends IDataCursor
{
    /**
     * Moves to the element at the index (0 for the first); false when there is none.
     */
    public boolean seek(int index);

    public int count();
}
