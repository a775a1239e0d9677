package com.wm.util.data;

import com.wm.data.DataException;
import com.wm.data.IData;

/**
 * The shared cursor of a TxnData. Besides the shared cursor operations it inserts volatile
 * elements: they are seen and take part in transactions like any other, but they are kept in
 * memory only and never reach the backing store.
 */
public interface ITxnDataCursor
{
    /**
     * Inserted like insertBefore, but the element stays in memory only.
     */
    public void insertBeforeVolatile(String key, Object value) throws DataException;

    public void insertAfterVolatile(String key, Object value) throws DataException;

    /**
     * The new empty directory is volatile too, and so is all it holds.
     */
    public IData insertDataBeforeVolatile(String key) throws DataException;

    public IData insertDataAfterVolatile(String key) throws DataException;
}
