package com.wm.data;

/**
 * A cursor that also moves into the IData value at its position (down) and back out (up).
 */
public interface IDataTreeCursor extends IDataCursor
{
    public boolean down();

    /**
     * Returns to the element whose IData value down entered.
     */
    public boolean up();
}
