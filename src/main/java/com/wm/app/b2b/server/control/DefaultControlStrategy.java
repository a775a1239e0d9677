/*
 * Keeps a table of IControl objects keyed by their identity, which subclasses drive from
 * handleSensorData. suspendAll and resumeAll walk every registered control and log any failure, so
 * one failing control does not stop the rest.
 */
package com.wm.app.b2b.server.control;

import com.wm.app.b2b.server.Server;
import com.wm.control.ControlException;
import com.wm.control.IControl;
import com.wm.control.IControlStrategy;
import com.wm.data.IData;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * DefaultControlStrategy class.
 *
 */
public abstract class DefaultControlStrategy implements IControlStrategy {

    private String _id = null;
    private Hashtable _group = new Hashtable();

    public DefaultControlStrategy(String id) {
        _id = id;
    }

    public String getIdentity() throws ControlException {
        return _id;
    }

    public abstract void handleSensorData(IData sensordata)
                                 throws ControlException;

    /**
     * If getIdentity throws, the control is silently not added. A second control with the same
     * identity replaces the first, and a null identity makes Hashtable.put throw
     * NullPointerException.
     */
    public void register(IControl control){
        try {
            _group.put(control.getIdentity(), control);
        } catch (ControlException ce) {
        }
    }

    public void unregister(IControl control) throws ControlException {
        _group.remove(control.getIdentity());
    }

    /**
     * A live enumeration over the table's values, used by suspendAll and resumeAll.
     */
    public Enumeration list() throws ControlException {
        return _group.elements();
    }

    public IControl find(String identity) throws ControlException {
        synchronized (_group) {
            return (IControl) _group.get(identity);
        }
    }

    protected void suspendAll() {

        try {
            Enumeration e = list();

            while (e.hasMoreElements()) {
                IControl co = (IControl) e.nextElement();
                // The per-control catch lets the loop continue past a control whose suspend fails.
                try {
                    co.suspend();
                } catch (Exception ex) {
                    Server.logError(ex);
                }
            }

        } catch (Exception ex) {
            Server.logError(ex);
        }
    }

    protected void resumeAll() {

        try {
            Enumeration e = list();

            while (e.hasMoreElements()) {
                IControl co = (IControl) e.nextElement();
                try {
                    co.resume();
                } catch (Exception ex) {
                    Server.logError(ex);
                }
            }

        } catch (Exception ex) {
            Server.logError(ex);
        }
    }
}
