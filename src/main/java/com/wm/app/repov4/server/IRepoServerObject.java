package com.wm.app.repov4.server;

/**
 * A repository object on the server side: its id, and the object it wraps.
 */
public interface IRepoServerObject
{
    /**
     * Identifies this object; queues and shared cursors inherit it through this interface.
     */
    public String getObjectId();

    /**
     * The wrapped object is typed as Object, so any kind of entry can sit behind it.
     */
    public Object getObject();
}
