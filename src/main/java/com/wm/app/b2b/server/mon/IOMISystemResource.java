package com.wm.app.b2b.server.mon;

/**
 * A managed resource that runs somewhere and can be started and stopped.
 */
public interface IOMISystemResource extends IOMIManagedObject
{
    /**
     * Success comes back as a boolean; refused access and other failures come as ISMException.
     */
    public boolean start() throws ISMException;

    public boolean stop() throws ISMException;

    public boolean restart() throws ISMException;

    public LString getObjectLocation() throws ISMException;

    public void setObjectLocation(LString newVal) throws ISMException;
}
