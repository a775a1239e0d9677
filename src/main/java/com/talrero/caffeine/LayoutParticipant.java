package com.talrero.caffeine;

import javax.swing.JComponent;

/**
 * Interface for objects that take part in a layout by supplying the component to be laid out.
 *
 */

public interface LayoutParticipant {
	/**
	 * Returns the component the layout places for this object.
	 */
	public JComponent getComponentForLayout();
}
