package com.wm.data;

import com.wm.txn.ITransactionResource;

/**
 * A cursor that several threads may use on data that may be kept in a store; its operations may
 * fail with a DataException and may join a transaction.
 */
public interface IDataSharedCursor extends ITransactionResource
{
    /**
     * Each call may fail with a DataException, unlike the calls of the plain cursor.
     */
    public void home() throws DataException;

    public String getKey() throws DataException;

    public void setKey(String key) throws DataException;

    public Object getValue() throws DataException;

    /**
     * The value as it is kept, without the copy that getValue may make.
     */
    public Object getValueReference() throws DataException;

    public void setValue(Object value) throws DataException;

    public boolean delete() throws DataException;

    public void insertBefore(String key, Object value) throws DataException;

    public void insertAfter(String key, Object value) throws DataException;

    public IData insertDataBefore(String key) throws DataException;

    public IData insertDataAfter(String key) throws DataException;

    public boolean next() throws DataException;

    public boolean next(String key) throws DataException;

    public boolean previous() throws DataException;

    public boolean previous(String key) throws DataException;

    public boolean first() throws DataException;

    public boolean first(String key) throws DataException;

    public boolean last() throws DataException;

    public boolean last(String key) throws DataException;

    public boolean hasMoreData() throws DataException;

    /**
     * destroy declares no DataException, so it can be called in a finally block without its own
     * handler.
     */
    public void destroy();

    /**
     * The clone is again a shared cursor, so its calls throw DataException too.
     */
    public IDataSharedCursor getCursorClone() throws DataException;

    /**
     * Whether this cursor's data takes part in transactions (startTXN).
     */
    public boolean isTXNSupported();
}
