package com.wm.control;

import com.wm.data.IData;

import java.util.Enumeration;

/**
 * Passes sensor reports to the registered control strategies.
 */
public interface IController {

    void register(IControlStrategy strategy) throws ControlException;

    void unregister(IControlStrategy strategy) throws ControlException;

    void suspend() throws ControlException;

    void resume() throws ControlException;

    /** Hands a sensor's report to the strategies. */
    void notify(IData sensordata) throws ControlException;

    /**
     * A raw Enumeration: it carries no element type, so each element must be cast by the caller.
     */
    Enumeration list();

    IControlStrategy get(Object identity);
}
