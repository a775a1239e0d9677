package com.wm.app.repov4.server;

import com.wm.app.repov4.util.RepoCompoundKey;
import com.wm.data.IData;

/**
 * A repository data entry on the server side: an IData reached through shared cursors.
 */
public interface IRepoServerData
{
    /**
     * The shared cursor is obtained with no transaction context and no checked exception.
     */
    public IRepoServerSharedCursor getSharedCursor();

    public RepoCompoundKey getRepoKey();

    public IData getData();
}
