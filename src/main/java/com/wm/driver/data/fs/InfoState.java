package com.wm.driver.data.fs;

/**
 * The write state of an index entry or of its data: CLEAN when it matches the device, DIRTY when
 * it is changed in memory and has still to be written.
 */
final class InfoState
{
    static final int CLEAN = 0;
    static final int DIRTY = 3;

    private int state;

    InfoState(int state)
    {
        this.state = state;
    }

    /**
     * Sets the state and returns the one before.
     */
    synchronized int change(int s)
    {
        // Read and write happen under one lock, so of two callers changing DIRTY to CLEAN only one
        // gets DIRTY back.
        int old = state;
        state = s;
        return old;
    }

    synchronized void set(int s)
    {
        state = s;
    }

    synchronized int get()
    {
        return state;
    }

    synchronized boolean matches(int s)
    {
        return state == s;
    }

    public String toString()
    {
        // Any state other than CLEAN or DIRTY prints as its number.
        return state == DIRTY ? "dirty" : state == CLEAN ? "clean" : Integer.toString(state);
    }
}
