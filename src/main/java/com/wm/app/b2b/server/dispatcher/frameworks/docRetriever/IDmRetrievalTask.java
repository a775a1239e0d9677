package com.wm.app.b2b.server.dispatcher.frameworks.docRetriever;

/**
 * Identifies all the methods which must be supplied in a document
 * retrieval task.
 */
public interface IDmRetrievalTask extends Comparable, Runnable
{

    /**
     * State which identifies that this task has been added to the scheduler,
     * but not actioned.
     */
    public static final int INIT = 0;
    /**
     * State which identifies that this task has been cancelled.
     */
    public static final int CANCELLED = 1;
    /**
     * State which identifies that this task has started.
     */
    public static final int STARTED = 2;
    /**
     * Execution time value meaning the task wishes to be executed now.
     */
    public static final long EXEC_NOW = -1;

    /**
     * Takes Object because the raw Comparable is extended; implementations must cast, and ordering
     * is what a scheduler would sort tasks by.
     */
    int compareTo(Object o);
    boolean cancel();
    void run();
    /**
     * Expected values are INIT, CANCELLED or STARTED as defined above.
     */
    int getState();
    void setState(int newState);
    /**
     * Either an absolute time or EXEC_NOW, which is -1 and so sorts before any real time if
     * compared numerically.
     */
    long getExecTime();
    void setExecTime(long execTime);
    boolean hasWorkNow();
    void setHasWorkNow(boolean now);
    String getClientId();
}
