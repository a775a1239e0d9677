package com.wm.app.b2b.server.mon.event;

/**
 * Called once the server has started and can be monitored.
 */
public interface IServInit
{
    /**
     * Called on each listed init callback once the server has started.
     */
    public void ISisInitialized();
}
