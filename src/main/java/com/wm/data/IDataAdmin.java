package com.wm.data;

/**
 * Administration of an IData container: the number of elements it holds.
 */
public interface IDataAdmin
{
    /**
     * The count of elements; a failure to count comes as a DataException.
     */
    public int size() throws DataException;
}
