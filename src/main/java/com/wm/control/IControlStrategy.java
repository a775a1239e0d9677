package com.wm.control;

import com.wm.data.IData;

import java.util.Enumeration;

/**
 * Decides what to do with a group of controlled resources when a sensor reports.
 */
public interface IControlStrategy {

    String getIdentity() throws ControlException;

    /** Acts on a sensor's report. */
    void handleSensorData(IData sensordata) throws ControlException;

    /**
     * register cannot fail, but unregister and find may throw ControlException.
     */
    void register(IControl control);

    void unregister(IControl control) throws ControlException;

    /** The resources registered with this strategy. */
    Enumeration list() throws ControlException;

    /**
     * identity is what IControl.getIdentity returns.
     */
    IControl find(String identity) throws ControlException;
}
