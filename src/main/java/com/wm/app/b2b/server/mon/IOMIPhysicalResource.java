package com.wm.app.b2b.server.mon;

/**
 * A resource that can be enabled and disabled.
 */
public interface IOMIPhysicalResource
{
    /**
     * Whether the resource is enabled; setEnabled switches it on or off.
     */
    public boolean getEnabled();

    public void setEnabled(boolean enabled);
}
