package com.talrero.caffeine;

import java.awt.Component;

/**
 * Interface for objects that can be given a reference to the component that owns them.
 *
 */
public interface NodeOwnerReference {
	/**
	 * Hands the object the component that owns it.
	 */
	void setOwningComponent( Component aComponent );
}
