package com.wm.app.repov4.server;

import com.wm.app.repov4.IRepoEventListener;
import com.wm.app.repov4.RepositoryException;
import com.wm.data.IData;

/**
 * The change events of a repository server: listeners register for a key and an action (ADD 1,
 * DELETE 2, CHANGE 4, or their sum), and the events fired are handed to them.
 */
public interface IRepoServerChangeEvents
{
    /**
     * The action codes 1, 2 and 4 are distinct bits, so a sum such as 5 means ADD and CHANGE
     * together.
     */
    public void registerEventListener(String key, int action, IRepoEventListener handler) throws RepositoryException;

    public void unregisterEventListener(String key, int action, IRepoEventListener handler) throws RepositoryException;

    /**
     * No key or action is named, only the handler.
     */
    public void unregisterAllEvents(IRepoEventListener handler) throws RepositoryException;

    /**
     * fireEvent declares no exception.
     */
    public void fireEvent(IData event);
}
