package com.wm.app.repov4.client;

import com.wm.data.DataException;

/**
 * The shared cursor of a repository data entry. The forms with checkStream false are the ones a
 * repository stream uses on its own entry while it is open.
 */
public interface IRepoDataSharedCursor extends com.wm.data.IDataSharedCursor
{
    /**
     * These mirror the IDataSharedCursor calls with the stream check made optional.
     */
    public Object getValue(boolean checkStream) throws DataException;

    public void setValue(Object value, boolean checkStream) throws DataException;

    public void insertAfter(String key, Object value, boolean checkStream) throws DataException;

    public boolean first(String key, boolean checkStream) throws DataException;

    public boolean last(boolean checkStream) throws DataException;
}
