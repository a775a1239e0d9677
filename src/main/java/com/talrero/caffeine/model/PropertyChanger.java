package com.talrero.caffeine.model;

import java.beans.PropertyChangeListener;

/**
 * An object that notifies listeners of property changes.
 */
public interface PropertyChanger {

	/**
	 * Add a PropertyChangeListener to this object.<br>
	 *
	 * @param l this listener will be added.
	 */
	void addPropertyChangeListener (PropertyChangeListener l);


	/**
	 * Remove a PropertyChangeListener from this object.<br>
	 *
	 * @param l this listener will be removed.
	 */
	void removePropertyChangeListener (PropertyChangeListener l);


	/**
	 * Fire a named changed event to all registered listeners.
	 *
	 * @param name the property name that has changed.
	 * @param oldVal the original value.
	 * @param newVal the new value.
	 */
	void firePropertyChange (String name, Object oldVal, Object newVal);
}
