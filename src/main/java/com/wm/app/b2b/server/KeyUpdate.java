package com.wm.app.b2b.server;

/**
 * The daily task that reads the licence key file again and checks it: a key near its expiry is
 * reported, an invalid one gets the recheck and shutdown checkKey schedules.
 */
class KeyUpdate implements Runnable
{
    public void run()
    {
        Server.updateKey(false, null);
    }
}
