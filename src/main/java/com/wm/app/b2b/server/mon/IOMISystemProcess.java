package com.wm.app.b2b.server.mon;

/**
 * A resource that is an operating system process.
 */
public interface IOMISystemProcess
{
    /**
     * Both are LString values, so each may carry a locale.
     */
    public LString getProcessId() throws ISMException;

    public LString getCommandLine() throws ISMException;
}
