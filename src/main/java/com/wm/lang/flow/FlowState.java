package com.wm.lang.flow;

/**
 * The run of one flow service: the step it is at, whether it is done, the exit taken, and the
 * path of the step where an exception arose.
 */
public class FlowState
{
    protected FlowRoot root;
    protected FlowElement current;
    protected boolean done;
    protected FlowExit exit;
    protected String exceptionPath;

    /**
     * Nothing has run yet: the current step is null, done is false and there is no exit.
     */
    public FlowState(FlowRoot root)
    {
        this.root = root;
    }

    public FlowRoot getRoot()
    {
        return root;
    }

    public FlowElement getCurrent()
    {
        return current;
    }

    public void setCurrent(FlowElement e)
    {
        current = e;
    }

    public boolean isDone()
    {
        return done;
    }

    public void setDone(boolean done)
    {
        this.done = done;
    }

    public FlowExit getExit()
    {
        return exit;
    }

    public void setExit(FlowExit exit)
    {
        this.exit = exit;
    }

    /** Records the current step as where the exception arose. */
    public void setExceptionPath()
    {
        // With no current step the path is "". The root step's own path is also "".
        exceptionPath = current == null ? "" : FlowPathInfo.current().createPath(current);
    }

    public String getExceptionPath()
    {
        // Gives "" until setExceptionPath runs, so callers never get null.
        return exceptionPath == null ? "" : exceptionPath;
    }
}
