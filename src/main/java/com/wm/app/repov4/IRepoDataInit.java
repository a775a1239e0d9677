package com.wm.app.repov4;

import com.wm.data.IData;

/**
 * Gives a repository server its backing store when the server asks for it.
 */
public interface IRepoDataInit
{
    /**
     * The root IData of the store.
     */
    public IData init() throws RepositoryException;

    /**
     * The store itself, such as the FSData engine; null before init.
     */
    public Object getStoreImpl() throws RepositoryException;
}
