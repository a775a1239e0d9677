package com.wm.app.repov4.client;

import com.wm.data.IData;

/**
 * A data entry of a repository, seen by a client as an IData.
 */
public interface IRepoData extends IData
{
    /**
     * A shared cursor; checkStream false lets a repository stream use it while the stream is
     * open.
     */
    public IRepoDataSharedCursor getSharedCursor(boolean checkStream);
}
