package com.wm.util.lifecycle;

/**
 * A thread's time ran out: the listeners registered from listenerCount on (those of the steps
 * that timed out) are told, and when generateExit is set the flow exits from the named step.
 */
public class LifecycleTimeoutEvent extends LifecycleEvent
{
    private final int listenerCount;
    private final boolean generateExit;
    private final String nodeVerboseName;

    /**
     * listenerCount is an index into the handler's listener list. For example, a count of 2 with
     * five listeners tells the third to the fifth.
     */
    public LifecycleTimeoutEvent(String message, int listenerCount, boolean generateExit, String nodeVerboseName)
    {
        super(TIMEOUT, message);
        this.listenerCount = listenerCount;
        this.generateExit = generateExit;
        this.nodeVerboseName = nodeVerboseName;
    }

    public int getListenerCount()
    {
        return listenerCount;
    }

    public boolean isGenerateExit()
    {
        return generateExit;
    }

    public String getNodeVerboseName()
    {
        return nodeVerboseName;
    }
}
