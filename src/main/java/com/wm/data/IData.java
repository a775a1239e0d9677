package com.wm.data;

/**
 * An ordered collection of key/value elements. Keys may repeat; the elements are read and changed
 * through cursors.
 */
public interface IData
{
    /**
     * Callers here take a cursor for each use and destroy it when they are done with it.
     */
    public IDataCursor getCursor();

    public IDataSharedCursor getSharedCursor();

    public IDataIndexCursor getIndexCursor();

    public IDataTreeCursor getTreeCursor();

    public IDataHashCursor getHashCursor();
}
