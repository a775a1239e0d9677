package com.wm.app.rt;

/**
 * An object that can be called over a connection; its id names it to the other side.
 */
public interface IRemoteObject
{
    /**
     * The id a reference carries and a stub sends its calls to.
     */
    public String getObjectId();
}
