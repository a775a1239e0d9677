/*
 * Tracks keyboard focus by listening to the global focus manager's "focusOwner" property, keeping
 * the newest owner and the owner before it, so callers can find what held focus before the current
 * component.
 */
package com.talrero.caffeine;

import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class PreviousFocusOwnerManager {
	
	private Object previousFocusOwner;
	private Object currentFocusOwner;
	
	public PreviousFocusOwnerManager() {
		initialize();
	}

	public void initialize() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("focusOwner", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				// Skipping null keeps the previous owner from being erased when focus passes
				// through having no owner.
				if (currentFocusOwner != null)
					previousFocusOwner = currentFocusOwner;
				currentFocusOwner = event.getNewValue();
			}
		});
	}

	public Object getPreviousFocusOwner() {
		return previousFocusOwner;
	}
	
	public String toString() {
		return "previousFocusOwner>"+previousFocusOwner+"; currentFocusOwner>"+currentFocusOwner;
	}

	public Object getCurrentFocusOwner() {
		return currentFocusOwner;
	}
}
