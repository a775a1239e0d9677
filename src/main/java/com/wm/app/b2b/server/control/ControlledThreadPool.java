/*
 * Caps how many tasks run at once through a Throttle whose high and low limits the controller
 * raises, lowers, suspends and restores. runTarget passes each task through the Throttle's
 * checkForSuspend, counts it as pending and hands it to ThreadManager; onComplete must follow each
 * task to take it off the count, or the pending count and isActive stay high. Resize calls scale
 * the high limit as a percentage of _maxPoolSize and set the low limit one below it. suspend drops
 * the high limit to 0, which isSuspended tests for, and resume or reset put back the constructor
 * limits.
 */
package com.wm.app.b2b.server.control;

import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.dispatcher.ControlledInboundSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.Throttle;
import com.wm.control.ControlException;
import com.wm.control.IControlObject;
import com.wm.util.JournalLogger;

/**
 * Controller Pool Throttling functionality.
 *
 */
public class ControlledThreadPool implements IControlObject {

    /* Throttle for balancing thread usage */
    private Throttle _executorCount;

    /* Set to true to enable Debug Messaging. False to disable.*/
    private static final boolean _debug = false;

    /**
     * Upper bound for every resize; setMax and stepUp clamp the high limit to this value.
     */
    protected int _maxPoolSize;

    protected int _highLimit;

    protected int _lowLimit;

    protected String _identity;

    /**
     * ControlledThreadPool constructor
     */
    public ControlledThreadPool(String identity,
            int highLimit, int lowLimit, int maxPool) {

        // The constructor limits are kept so that resume and reset can restore them after any
        // resizing or suspension.
        _highLimit = highLimit;
        _lowLimit = lowLimit;
        this._executorCount = new Throttle (highLimit, lowLimit);
        _maxPoolSize = maxPool;
        _identity = identity;

    }

    public int getStepSize() throws ControlException {
        return -1;
    }

    public int getMax() throws ControlException {
        return _executorCount.getHighLimit();
    }

    public int getMin() throws ControlException {
        return  -1;
    }

    public boolean isActive() throws ControlException {
        return _executorCount.getCurrentPending() > 0;
    }

    /**
     * Tasks counted by runTarget and not yet released by onComplete.
     */
    public int getActive() throws ControlException {
        return _executorCount.getCurrentPending();
    }

    public void setMin(int min) throws ControlException {
    }

    public boolean isSuspended() throws ControlException {
        return _executorCount.getHighLimit() == 0;
    }

    public void setPriority(int p) throws ControlException {
    }

    /**
     * max is a percentage of _maxPoolSize, not a thread count. For example, with a pool of 20, max
     * 50 gives round(10.0) = 10, so high is 10 and low is 9; max 1 gives round(0.2) = 0, raised to
     * 1; max 150 gives 30, clamped to 20. Unlike the step methods, there is no suspended check
     * here, so a nonzero limit is set even while the pool is suspended.
     */
    public void setMax(int max) throws ControlException {

        int currentHigh = _executorCount.getHighLimit();
        int maxLimit = Math.round((max / 100F) * _maxPoolSize);

        if (maxLimit == 0) {
            maxLimit = 1;
        }

        if (maxLimit == currentHigh) {
            //No change in pool size
            return;
        }

        if (maxLimit <= _maxPoolSize) {
            _executorCount.setHighLimit(maxLimit);
            _executorCount.setLowLimit(maxLimit - 1);
        } else {
            /*
             * Max will not be greater than the original Pool size.
             */
            _executorCount.setHighLimit(_maxPoolSize);
            _executorCount.setLowLimit(_maxPoolSize - 1);
        }

        Object[] args = {String.valueOf(max)};
        if (this instanceof ControlledInboundSvcThreadPool) {
            JournalLogger.logDebugPlus(0, 5,
                    125,
                    args);

        } else {
            JournalLogger.logDebugPlus(0, 6,
                    125,
                    args);
        }

    }

    public void setStepSize(int size) throws ControlException {
    }

    /**
     * units is also a percentage of _maxPoolSize. With a pool of 20 and units 10, the increment is
     * 2, so a high of 8 becomes 10 with low 9. Anything past 20 is clamped to 20 and 19.
     */
    public void stepUp(int units) throws ControlException {

        if (isSuspended()) {
            //A suspended pool is only changed by resume().
            return;
        }

        int increment = 0;
        int currentHigh = _executorCount.getHighLimit();
        increment =  Math.round(((float)units/100F) * _maxPoolSize);

        if ((currentHigh + increment) <= _maxPoolSize) {
            // No need to increase more than the original max size.
            _executorCount.setHighLimit(currentHigh + increment);
            _executorCount.setLowLimit(currentHigh + increment - 1);
        } else {
            /*
             * Max will not be greater than the original Pool size.
             */
            _executorCount.setHighLimit(_maxPoolSize);
            _executorCount.setLowLimit(_maxPoolSize - 1);
        }

        JournalLogger.logDebugPlus(0, 2,
                125,
                _identity,
                String.valueOf(_executorCount.getHighLimit()));
    }

    /**
     * With a pool of 20 and units 25, the decrement is 5. A high of 4 would go to -1, so it is
     * floored at a high of 1 and a low of 0, and the pool never steps down into the suspended
     * state.
     */
    public void stepDown(int units) throws ControlException {

        if (isSuspended()) {
            //A suspended pool is only changed by resume().
            return;
        }

        int decrement = 0;
        int currentHigh = _executorCount.getHighLimit();
        decrement =  Math.round(((float)units/100F) *_maxPoolSize);

        if ((currentHigh - decrement) >= 1) {
            _executorCount.setHighLimit(currentHigh - decrement);
            _executorCount.setLowLimit(currentHigh - decrement - 1);
        } else {
            /*
             * We should have a minimum of one thread.
             */
            _executorCount.setHighLimit(1);
            _executorCount.setLowLimit(0);
        }

        JournalLogger.logDebugPlus(0, 1,
                125,
                _identity,
                String.valueOf(_executorCount.getHighLimit()));
    }

    public void stepTo(int value) {
    }

    public void resume() throws ControlException {

        _executorCount.setHighLimit(_highLimit);
        _executorCount.setLowLimit(_lowLimit);
        JournalLogger.logDebugPlus(0, 4,
                125,
                _identity);
    }

    public void stepUp() throws ControlException {
    }

    public String getIdentity() throws ControlException {
        return _identity;
    }

    public void stepDown() throws ControlException {
    }

    public void suspend() throws ControlException {

        // A high of 0 is what isSuspended checks, and the step methods refuse to act until resume
        // or reset restore the limits.
        _executorCount.setHighLimit(0);
        _executorCount.setLowLimit(-1);
        JournalLogger.logDebugPlus(0, 3,
                125,
                _identity);
    }

    public int getPriority() throws ControlException {
        return -1;
    }

    public void reset() throws ControlException {
        _executorCount.setHighLimit(_highLimit);
        _executorCount.setLowLimit(_lowLimit);
    }

    public String runTarget(Runnable task) {

        // An InterruptedException here is swallowed, so the task is still counted and run.
        try {
            _executorCount.checkForSuspend(0);
        } catch (InterruptedException ie) {
        }

        _executorCount.incrPendingCnt(1);

        return ThreadManager.runTarget(task);
    }

    /**
     * Must be called once per runTarget call; otherwise the pending count never drops.
     */
    public void onComplete() {
        _executorCount.decrPendingCnt(1);
    }
}
