package com.wm.app.b2b.server.invoke;

import com.wm.data.IData;
import com.wm.lang.flow.FlowState;

/**
 * What one run through the invoke chain has come to: its state (0 not run, 1 done, 2 failed), the
 * service's output, the exception a step met, and what the steps hand each other.
 */
public class ServiceStatus
{
    public static final int STATUS_NONE = 0;
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAILED = 2;

    /**
     * Stays STATUS_NONE until a step sets it or a non-null exception is stored.
     */
    private int status = STATUS_NONE;
    private Throwable exception;
    private IData output;
    private FlowState savedFlowState;
    /**
     * Starts true: access is checked unless a step turns this off.
     */
    private boolean needAccessCheck = true;
    private long startTime;

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public Throwable getException()
    {
        return exception;
    }

    /** Keeps the exception and marks the run failed. */
    public void setException(Throwable t)
    {
        exception = t;
        // A null clears the exception but leaves the status as it was; only a non-null exception
        // forces STATUS_FAILED.
        if (t != null)
            status = STATUS_FAILED;
    }

    public IData getOutput()
    {
        return output;
    }

    public void setOutput(IData output)
    {
        this.output = output;
    }

    public FlowState getSavedFlowState()
    {
        return savedFlowState;
    }

    public void setSavedFlowState(FlowState fs)
    {
        savedFlowState = fs;
    }

    public boolean getNeedAccessCheck()
    {
        return needAccessCheck;
    }

    public void setNeedAccessCheck(boolean b)
    {
        needAccessCheck = b;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long t)
    {
        startTime = t;
    }
}
