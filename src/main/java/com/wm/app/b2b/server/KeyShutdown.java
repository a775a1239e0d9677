package com.wm.app.b2b.server;

/**
 * The recheck scheduled when no valid licence key was found: if the key is still not valid, the
 * server shuts down.
 */
class KeyShutdown implements Runnable
{
    public void run()
    {
        // true lets checkKey shut the server down when the key is still invalid.
        Server.checkKey(true);
    }
}
