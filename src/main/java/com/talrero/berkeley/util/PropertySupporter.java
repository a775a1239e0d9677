/*
 * Keeps property-change listeners behind WeakReferences, so registering a listener does not keep
 * it alive, and sends PropertyChangeEvents with the source bean to each listener still reachable.
 * The list is created lazily and is transient, so it is null both before the first add and after
 * deserialization, and every method checks for that. Cleared references are pruned by
 * getListeners.
 */
package com.talrero.berkeley.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class is a converted version of PropertyChangeSupport that removes
 * the strong references with weak ones.
 */
public class PropertySupporter implements Serializable {
    transient List _listeners;
    static final long serialVersionUID = -1023056659389284458L;

    Object _bean;

    /**
     * Constructs a PropertySupporter object.
     * 
     * @param sourceBean
     *            The bean is to be given as the source for any events.
     */
    public PropertySupporter(Object sourceBean) {
	_bean = sourceBean;
    }

    public PropertyChangeListener[] getListeners() {
	PropertyChangeListener[] template = new PropertyChangeListener[0];
	List result = new LinkedList();
	if (_listeners != null) {
	    Iterator iter = _listeners.iterator();
	    while (iter.hasNext()) {
		WeakReference ref = (WeakReference)iter.next();
		if (ref.get() != null) {
		    result.add(ref.get());
		}
		else {
		    iter.remove();
		}
	    }
	}

	return (PropertyChangeListener[])result.toArray(template);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
	if (_listeners == null) {
	    _listeners = new LinkedList();
	}
	// Adding the same listener twice stores two references, so it is notified twice and needs two
	// removals.
	_listeners.add(new WeakReference(listener));
    }
    
    public void removePropertyChangeListener(PropertyChangeListener listener) {
	if (_listeners != null) {
	    Iterator iter = _listeners.iterator();
	    while (iter.hasNext()) {
		WeakReference ref = (WeakReference)iter.next();
		// Compares by identity and removes only the first match.
		if (ref.get() == listener) {
		    iter.remove();
		    return;
		}
	    }
	}
    }

    public void firePropertyChange(String property, int oldVal, int newVal) {
	// Events are built only if at least one reference is stored, though that reference may already
	// be cleared; equal old and new values are still sent.
	if (hasListeners()) {
	    PropertyChangeEvent event =
		new PropertyChangeEvent(_bean, property,
					new Integer(oldVal),
					new Integer(newVal));
	    firePropertyChange(event);
	}
    }

    public void firePropertyChange(String property, boolean oldVal,
				   boolean newVal) {
	if (hasListeners()) {
	    PropertyChangeEvent event =
		new PropertyChangeEvent(_bean, property,
					new Boolean(oldVal),
					new Boolean(newVal));
	    firePropertyChange(event);
	}
    }

    public void firePropertyChange(String property, Object oldVal, Object newVal) {
	if (hasListeners()) {
	    PropertyChangeEvent event =
		new PropertyChangeEvent(_bean, property, oldVal, newVal);
	    firePropertyChange(event);
	}
    }

    public void firePropertyChange(PropertyChangeEvent event) {
	if (_listeners != null) {
	    // Dispatch walks a copy, so listeners may add or remove listeners during the callback;
	    // removing a cleared reference here drops it from the copy only.
	    List copy = new LinkedList(_listeners);
	    Iterator iter = copy.iterator();
	    while (iter.hasNext()) {
		WeakReference ref = (WeakReference)iter.next();
		PropertyChangeListener listener = (PropertyChangeListener)ref.get();
		if (listener != null) {
		    listener.propertyChange(event);
		}
		else {
		    iter.remove();
		}
	    }
	}
    }

    public boolean hasListeners() {
	return (_listeners != null && _listeners.size() > 0);
    }
}
