package com.wm.app.repov4.client;

/**
 * A client-side repository object: it stands for the server object getObject returns.
 */
public interface IRepoClientObject
{
    /**
     * For RemoteRepoDirectory this is its server directory handle; null after destroy.
     */
    public Object getObject();
}
